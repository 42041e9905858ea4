/*
 * onDraw centers the icon, the label and a right-pointing chevron as one group, both horizontally
 * and around design y=34. save and restore keep the scale from affecting later drawing on the
 * canvas.
 */
package com.elledor.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

/**
 * TV "Settings" button drawn from a 275x68 design that is scaled to the
 * view's size during drawing.
 */
class TvSettingsButton(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        contentDescription = "Настройки"
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // Map the 275x68 design onto the view's bounds.
        canvas.scale(width / 275f, height / 68f)
        paint.color = Color.WHITE
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        paint.textSize = 20f
        val contentWidth = 42f + paint.measureText("Настройки") + 20
        val left = (275f - (contentWidth + 8)) / 2f
        // ascent is negative, so this offset puts the text's visual middle on y=34.
        val baseline = 34f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        TvIcons.draw(canvas, "settings", left + 14, 34f, 26f, paint)
        canvas.drawText("Настройки", left + 42f, baseline, paint)
        val right = 275f - left - 8f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        canvas.drawLine(right, 29f, right + 5, 34f, paint)
        canvas.drawLine(right + 5, 34f, right, 39f, paint)
        // Restoring FILL matters because the paint is reused and its style is not reset at the
        // start of onDraw.
        paint.style = Paint.Style.FILL
        canvas.restore()
    }
}

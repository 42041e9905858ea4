package com.elledor.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

/** A telemetry card drawn from a 198x68 design that is scaled to the view's size. */
internal class TvMetricView(context: Context, private val icon: String, private val title: String) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var value = ""

    init {
        contentDescription = title
    }

    fun setValue(text: String) {
        value = text
        contentDescription = "$title: $text"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.scale(width / 198f, height / 68f)
        TvIcons.draw(canvas, icon, 30f, 34f, 24f, paint)
        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        paint.textSize = 12f
        paint.color = 0xFFBCCDE3.toInt()
        canvas.drawText(title, 52f, 28f, paint)
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        paint.textSize = 19f
        paint.color = Color.WHITE
        canvas.drawText(value, 52f, 51f, paint)
        canvas.restore()
    }
}

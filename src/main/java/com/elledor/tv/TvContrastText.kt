/*
 * A TextView that paints its laid-out text twice: first as a thick dark stroke at the same offset
 * the TextView itself uses, then through the normal TextView draw with a shadow layer, so the fill
 * sits on top of the outline.
 */
package com.elledor.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.widget.TextView

/** Draws text with a dark rounded outline and a drop shadow. */
internal class TvContrastText(context: Context) : TextView(context) {
    override fun onDraw(canvas: Canvas) {
        layout?.let { textLayout ->
            val height = (
                height - compoundPaddingTop - compoundPaddingBottom - textLayout.height
            ).coerceAtLeast(0)
            val top = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> height / 2f
                Gravity.BOTTOM -> height.toFloat()
                else -> 0f
            }
            canvas.save()
            canvas.translate(compoundPaddingLeft.toFloat(), compoundPaddingTop + top)
            // The shadow set at the end of the previous draw is cleared so the outline pass gets
            // none; only the fill pass below is shadowed.
            paint.clearShadowLayer()
            paint.style = Paint.Style.STROKE
            paint.strokeJoin = Paint.Join.ROUND
            // Outline width follows text size, e.g. 24 px text gives a 2.64 px stroke.
            paint.strokeWidth = textSize * 0.11f
            paint.color = 0xFF07101D.toInt()
            textLayout.draw(canvas)
            paint.style = Paint.Style.FILL
            // Style and colour are restored before super.onDraw, which draws the layout with this
            // same paint.
            paint.color = currentTextColor
            canvas.restore()
        }
        // For 20 px text this is a 2.4 px blur shifted 1.1 px down.
        paint.setShadowLayer(textSize * 0.12f, 0f, textSize * 0.055f, Color.BLACK)
        super.onDraw(canvas)
    }
}

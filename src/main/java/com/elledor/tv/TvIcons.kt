package com.elledor.tv

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/** Placeholder icons: one solid shape each, in its own colour. */
internal object TvIcons {
    fun draw(canvas: Canvas, name: String, cx: Float, cy: Float, size: Float, paint: Paint) {
        val color = paint.color
        val style = paint.style
        paint.style = Paint.Style.FILL
        val r = size / 2f
        when (name) {
            "settings" -> { paint.color = 0xFF00D8FF.toInt(); canvas.drawCircle(cx, cy, r * 0.8f, paint) }
            "clock" -> { paint.color = 0xFF18F386.toInt(); canvas.drawPath(polygon(cx, cy - r, cx + r, cy, cx, cy + r, cx - r, cy), paint) }
            "download" -> { paint.color = 0xFFFFC857.toInt(); canvas.drawPath(polygon(cx - r, cy - r * 0.6f, cx + r, cy - r * 0.6f, cx, cy + r * 0.8f), paint) }
            "total" -> { paint.color = 0xFFC14CFF.toInt(); canvas.drawRect(cx - r * 0.75f, cy - r * 0.75f, cx + r * 0.75f, cy + r * 0.75f, paint) }
        }
        paint.color = color
        paint.style = style
    }

    private fun polygon(vararg points: Float) = Path().apply {
        moveTo(points[0], points[1])
        for (i in 2 until points.size step 2) lineTo(points[i], points[i + 1])
        close()
    }
}

package com.elledor.tv

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * Рисуем упрощённые, но узнаваемые версии флагов прямо на Canvas.
 */
internal object Flag {

    // Горизонтальная полоса во всю ширину круга между долями радиуса [top] и [bottom] относительно центра.
    private fun fill(c: Canvas, p: Paint, x: Float, y: Float, s: Float, color: Int, top: Float = -1f, bottom: Float = 1f) {
        p.color = color
        c.drawRect(x - s, y + top * s, x + s, y + bottom * s, p)
    }

    /** Нарисовать флаг страны [iso] в области, ограниченной кругом (x, y, s). */
    fun draw(c: Canvas, x: Float, y: Float, s: Float, iso: String, p: Paint) {
        c.save()
        val clip = Path().apply { addCircle(x, y, s, Path.Direction.CW) }
        c.clipPath(clip)
        val navy = -0xF8AB5E
        val red = -0x16E3BE
        when (iso.uppercase()) {
            "NL" -> {
                fill(c, p, x, y, s, red); fill(c, p, x, y, s, -1, -0.33f, 0.33f); fill(c, p, x, y, s, navy, 0.33f)
            }
            "DE" -> {
                fill(c, p, x, y, s, -0x1000000); fill(c, p, x, y, s, red, -0.33f, 0.33f); fill(c, p, x, y, s, -0x30D8, 0.33f)
            }
            "FR" -> {
                fill(c, p, x, y, s, -1); p.color = navy; c.drawRect(x - s, y - s, x - s * 0.33f, y + s, p)
                p.color = red; c.drawRect(x + s * 0.33f, y - s, x + s, y + s, p)
            }
            "PL" -> { fill(c, p, x, y, s, -1); fill(c, p, x, y, s, red, 0f) }
            "RU" -> {
                fill(c, p, x, y, s, -1); fill(c, p, x, y, s, navy, -0.33f, 0.33f); fill(c, p, x, y, s, red, 0.33f)
            }
            "GB", "UK" -> {
                fill(c, p, x, y, s, -0xEACC93)
                p.strokeWidth = s * 0.36f; p.color = -1
                c.drawLine(x - s, y - s, x + s, y + s, p); c.drawLine(x + s, y - s, x - s, y + s, p)
                p.strokeWidth = s * 0.14f; p.color = red
                c.drawLine(x - s, y - s, x + s, y + s, p); c.drawLine(x + s, y - s, x - s, y + s, p)
                p.color = -1; c.drawRect(x - s, y - s * 0.32f, x + s, y + s * 0.32f, p)
                c.drawRect(x - s * 0.32f, y - s, x + s * 0.32f, y + s, p)
                p.color = red; c.drawRect(x - s, y - s * 0.18f, x + s, y + s * 0.18f, p)
                c.drawRect(x - s * 0.18f, y - s, x + s * 0.18f, y + s, p)
            }
            "SE", "FI", "NO", "DK" -> {
                val code = iso.uppercase()
                val yellow = -0x25CE
                fill(c, p, x, y, s, if (code == "") -1 else if (code == "") navy else red)
                p.color = if (code == "") yellow else -1
                c.drawRect(x - s, y - s * 0.25f, x + s, y + s * 0.25f, p)
                c.drawRect(x - s * 0.5f, y - s, x - s * 0.05f, y + s, p)
                if (code == "" || code == "") {
                    p.color = navy; c.drawRect(x - s, y - s * 0.14f, x + s, y + s * 0.14f, p)
                    c.drawRect(x - s * 0.4f, y - s, x - s * 0.15f, y + s, p)
                }
            }
            "KZ" -> {
                fill(c, p, x, y, s, -0xFD4029)
                p.color = -0x2bbd; c.drawCircle(x, y - 1, s * 0.38f, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f
                c.drawArc(RectF(x - s * 0.65f, y - s * 0.5f, x + s * 0.65f, y + s * 0.72f), 20f, 140f, false, p)
                p.style = Paint.Style.FILL
            }
            "AUTO" -> {
                fill(c, p, x, y, s, -0xD6B782)
                p.color = -0x513001; p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f
                c.drawCircle(x, y, s * 0.88f, p)
                c.drawOval(RectF(x - s * 0.45f, y - s * 0.88f, x + s * 0.45f, y + s * 0.88f), p)
                c.drawLine(x - s, y, x + s, y, p)
                c.drawOval(RectF(x - s * 0.85f, y - s * 0.35f, x + s * 0.85f, y + s * 0.35f), p)
                p.style = Paint.Style.FILL
            }
            else -> { // нейтральный бейдж с кодом страны
                fill(c, p, x, y, s, -0xD8B898)
                p.color = -1
                p.textSize = s * 0.78f
                p.textAlign = Paint.Align.CENTER
                c.drawText(iso.take(2).uppercase(), x, y + s * 0.28f, p)
                p.textAlign = Paint.Align.LEFT
            }
        }
        c.restore()
        p.style = Paint.Style.FILL
    }
}

/*
 * Draws a simplified country flag inside a circle of radius s centred at (x, y) on an Android
 * Canvas, using one caller-supplied Paint. draw upper-cases the code, picks a pattern, and builds
 * it mostly from fill bands that later calls paint over. Unknown codes get a dark badge with up to
 * two letters. The Paint keeps its last color, stroke width and text size after draw, which resets
 * only style to FILL (and alignment in the badge case).
 */
package com.elledor.tv

import android.graphics.Canvas
import android.graphics.Color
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
        // top and bottom are fractions of s: with s = 30, top -0.33 and bottom 0.33 give a band
        // from y - 9.9 to y + 9.9. The defaults fill the whole 2s square, which the clip trims to
        // a disc.
        c.drawRect(x - s, y + top * s, x + s, y + bottom * s, p)
    }

    /** Нарисовать флаг страны [iso] в области, ограниченной кругом (x, y, s). */
    fun draw(c: Canvas, x: Float, y: Float, s: Float, iso: String, p: Paint) {
        // Paired with restore at the end so the circular clip does not leak into later drawing on
        // this Canvas.
        c.save()
        c.clipPath(Path().apply { addCircle(x, y, s, Path.Direction.CW) })
        val navy = 0xFF0754A2.toInt()
        val red = 0xFFE91C42.toInt()
        when (iso.uppercase()) {
            "NL" -> {
                // Full red first, then the middle and lower bands over it, so the order of calls
                // sets which colour stays visible.
                fill(c, p, x, y, s, red); fill(c, p, x, y, s, Color.WHITE, -0.33f, 0.33f); fill(c, p, x, y, s, navy, 0.33f)
            }
            "DE" -> {
                fill(c, p, x, y, s, Color.BLACK); fill(c, p, x, y, s, red, -0.33f, 0.33f); fill(c, p, x, y, s, 0xFFFFCF28.toInt(), 0.33f)
            }
            "FR" -> {
                // White background with the left and right thirds covered, giving vertical
                // stripes.
                fill(c, p, x, y, s, Color.WHITE); p.color = navy; c.drawRect(x - s, y - s, x - s * 0.33f, y + s, p)
                p.color = red; c.drawRect(x + s * 0.33f, y - s, x + s, y + s, p)
            }
            "PL" -> { fill(c, p, x, y, s, Color.WHITE); fill(c, p, x, y, s, red, 0f) }
            "RU" -> {
                fill(c, p, x, y, s, Color.WHITE); fill(c, p, x, y, s, navy, -0.33f, 0.33f); fill(c, p, x, y, s, red, 0.33f)
            }
            "GB", "UK" -> {
                fill(c, p, x, y, s, 0xFF15336D.toInt())
                // Wide white diagonals, then thinner red ones on the same lines, then a white
                // cross 0.64s wide with a red cross 0.36s wide on top.
                p.strokeWidth = s * 0.36f; p.color = Color.WHITE
                c.drawLine(x - s, y - s, x + s, y + s, p); c.drawLine(x + s, y - s, x - s, y + s, p)
                p.strokeWidth = s * 0.14f; p.color = red
                c.drawLine(x - s, y - s, x + s, y + s, p); c.drawLine(x + s, y - s, x - s, y + s, p)
                p.color = Color.WHITE; c.drawRect(x - s, y - s * 0.32f, x + s, y + s * 0.32f, p)
                c.drawRect(x - s * 0.32f, y - s, x + s * 0.32f, y + s, p)
                p.color = red; c.drawRect(x - s, y - s * 0.18f, x + s, y + s * 0.18f, p)
                c.drawRect(x - s * 0.18f, y - s, x + s * 0.18f, y + s, p)
            }
            "SE", "FI", "NO", "DK" -> {
                val code = iso.uppercase()
                val yellow = 0xFFFFDA32.toInt()
                fill(c, p, x, y, s, if (code == "") Color.WHITE else if (code == "") navy else red)
                p.color = if (code == "") yellow else Color.WHITE
                // The horizontal bar spans ±0.25s and the vertical bar sits left of centre, from
                // -0.5s to -0.05s.
                c.drawRect(x - s, y - s * 0.25f, x + s, y + s * 0.25f, p)
                c.drawRect(x - s * 0.5f, y - s, x - s * 0.05f, y + s, p)
                if (code == "" || code == "") {
                    p.color = navy; c.drawRect(x - s, y - s * 0.14f, x + s, y + s * 0.14f, p)
                    c.drawRect(x - s * 0.4f, y - s, x - s * 0.15f, y + s, p)
                }
            }
            "KZ" -> {
                fill(c, p, x, y, s, 0xFF02BFD7.toInt())
                // Circle raised by one pixel; the 1.5 stroke is in pixels and does not scale with
                // s.
                p.color = 0xFFFFD443.toInt(); c.drawCircle(x, y - 1, s * 0.38f, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f
                // Android angles run clockwise from the positive x axis, so 20° to 160° is the
                // lower part of the oval, below the circle.
                c.drawArc(RectF(x - s * 0.65f, y - s * 0.5f, x + s * 0.65f, y + s * 0.72f), 20f, 140f, false, p)
                p.style = Paint.Style.FILL
            }
            "AUTO" -> {
                fill(c, p, x, y, s, 0xFF29487E.toInt())
                p.color = 0xFFAECFFF.toInt(); p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f
                // Outer ring, a meridian oval, an equator line and a flat oval outline a globe;
                // the 1.2 stroke is in pixels.
                c.drawCircle(x, y, s * 0.88f, p)
                c.drawOval(RectF(x - s * 0.45f, y - s * 0.88f, x + s * 0.45f, y + s * 0.88f), p)
                c.drawLine(x - s, y, x + s, y, p)
                c.drawOval(RectF(x - s * 0.85f, y - s * 0.35f, x + s * 0.85f, y + s * 0.35f), p)
                p.style = Paint.Style.FILL
            }
            else -> { // нейтральный бейдж с кодом страны
                fill(c, p, x, y, s, 0xFF274768.toInt())
                p.color = Color.WHITE
                p.textSize = s * 0.78f
                p.textAlign = Paint.Align.CENTER
                // A baseline at y + 0.28s roughly centres the letters vertically. take(2) turns
                // "ABC" into "AB", and an empty code leaves only the background.
                c.drawText(iso.take(2).uppercase(), x, y + s * 0.28f, p)
                p.textAlign = Paint.Align.LEFT
            }
        }
        c.restore()
        // Canvas.restore does not touch the Paint, so the STROKE style set in some branches is
        // cleared here.
        p.style = Paint.Style.FILL
    }
}

package com.elledor.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

/** Строка сервера в списке */
private class ServerRow(context: Context, var server: TvDashboard.Server) : View(context) {
    var chosen = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isFocusable = true
        isClickable = true
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, prev: Rect?) {
        super.onFocusChanged(gainFocus, direction, prev)
        invalidate()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        contentDescription = server.name +
            (server.ping?.let { ", $it миллисекунд" } ?: "") +
            (if (chosen) ", выбран" else "")
        c.save()
        c.scale(width / 261f, height / 43f)
        // Подложка строки: невыбранная без фокуса — только тонкая линия снизу,
        // выбранная или в фокусе — градиент с рамкой.
        paint.style = Paint.Style.FILL
        if (!chosen && !hasFocus() && !isPressed) {
            paint.color = 0x285D7897
            c.drawRect(11f, 42f, 249f, 43f, paint)
        } else {
            paint.shader = LinearGradient(0f, 0f, 0f, 43f,
                -0x26F7C9A2, -0xEF7E4C2, Shader.TileMode.CLAMP)
            c.drawRoundRect(1.5f, 1.5f, 259.5f, 41.5f, 12f, 12f, paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.color = if (hasFocus()) -1 else CYAN
            paint.strokeWidth = if (hasFocus()) 2.4f else 1.4f
            c.drawRoundRect(1.5f, 1.5f, 259.5f, 41.5f, 12f, 12f, paint)
            paint.style = Paint.Style.FILL
        }
        // Круг с флагом страны.
        val fx = 24f; val fy = 21.5f; val fr = 14f
        server.flag?.let { bmp ->
            c.save()
            val clip = Path().apply { addCircle(fx, fy, fr, Path.Direction.CW) }
            c.clipPath(clip)
            paint.isFilterBitmap = true
            c.drawBitmap(bmp, null, RectF(fx - fr, fy - fr, fx + fr, fy + fr), paint)
            c.restore()
        } ?: Flag.draw(c, fx, fy, fr, TvCountries.iso(server.country), paint)
        // Название сервера.
        paint.color = -1
        paint.textSize = 13.5f
        paint.typeface = Typeface.create("sans-serif", 0)
        // Укорачиваем длинные названия, чтобы они не наезжали на пинг.
        var shown = server.name
        while (paint.measureText(shown) > 148f && shown.length > 2) shown = shown.dropLast(2).trimEnd(*charArrayOf()) + ""
        c.drawText(shown, 54f, 26.5f, paint)
        // Пинг (справа).
        paint.textSize = 12.5f
        paint.textAlign = Paint.Align.RIGHT
        val ping = server.ping
        paint.color = when {
            ping == null -> MUTED
            ping < 180 -> GREEN
            ping < 300 -> -0x338D
            else -> -0x9A67
        }
        c.drawText(ping?.let { "$it" } ?: "", 248f, 26.5f, paint)
        paint.textAlign = Paint.Align.LEFT
        c.restore()
    }
}

package com.elledor.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Большая круговая кнопка питания. */
internal class PowerButton(context: Context) : View(context) {
    var connected = false
        set(v) { field = v; invalidate() }
    var busy = false
        set(v) { field = v; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        id = generateViewId()
        isFocusable = true
        isClickable = true
        contentDescription = "Подключить VPN"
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
        // Рисуем в пространстве 200×188 и масштабируем матрицей.
        c.save()
        c.scale(width / 200f, height / 188f)
        val cx = 100f
        val cy = 94f
        val r = 82f
        val accent = if (connected) GREEN else CYAN

        // Внешнее свечение.
        paint.style = Paint.Style.FILL
        paint.shader = RadialGradient(cx, cy, 93f,
            intArrayOf(0, (accent and 0xFFFFFF) or 0x44000000, 0),
            floatArrayOf(0f, 0.88f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, 94f, paint)

        // Тело кнопки.
        paint.shader = LinearGradient(24f, 10f, 172f, 181f,
            intArrayOf(-0xFFCC6C6, -0x5F9E3CF),
            null, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, paint)

        // Тонкое кольцо.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 7f
        paint.shader = LinearGradient(20f, cy, 180f, cy,
            if (connected) GREEN else -0x9A8567,
            CYAN,
            Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, paint)

        paint.shader = null
        // Фокус-кольцо чуть наружу от кнопки.
        if (hasFocus() || isPressed) {
            paint.color = -1
            paint.strokeWidth = 2f
            c.drawCircle(cx, cy, r + 9f, paint)
        }
        // Символ power.
        paint.color = if (busy) MUTED else -1
        paint.strokeWidth = 5.5f
        paint.strokeCap = Paint.Cap.ROUND
        c.drawArc(RectF(78f, 74f, 122f, 119f), -48f, 276f, false, paint)
        c.drawLine(cx, 67f, cx, 92f, paint)
        c.restore()
    }
}

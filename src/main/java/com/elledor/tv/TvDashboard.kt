/*
 * Builds a fixed TV home screen laid out on a 960×540 design canvas: each child is registered
 * through put with design coordinates, and onMeasure scales every registered slot and its font by
 * the smaller of the width and height ratios, centring the result with letterbox margins. Callers
 * push state in through showServers, setTelemetry and updateClock, and receive row clicks and the
 * empty-list button through the onSelect and onEmpty callbacks. D-pad focus links between the
 * heading, server rows, power and settings are partly fixed in init and partly rewired on every
 * showServers call. PowerButton and ServerRow draw in their own fixed coordinate spaces, scaled by
 * the canvas to the actual view size.
 */
package com.elledor.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Accent colours: CYAN marks focus, the idle power ring and download; GREEN the connected state
 * and good pings; PURPLE upload; MUTED a busy symbol or unknown ping.
 */
private val CYAN = Color.rgb(0, 216, 255)
private val GREEN = Color.rgb(24, 243, 134)
private val PURPLE = Color.rgb(193, 76, 255)
private val MUTED = Color.rgb(188, 205, 227)

/**
 * 960×540 VPN dashboard scaled to the TV screen.
 */
class TvDashboard(context: Context) : FrameLayout(context) {
    // One list entry; code identifies the server for selection, clicks and focus restore, code
    // plus name form the list signature, and a null flag makes the row draw a flag from country
    // instead.
    data class Server(
        val code: String,
        val name: String,
        val country: String,
        val ping: Long? = null,
        val flag: Bitmap? = null,
    )

    // ──── design geometry (units of the 960×540 canvas) ────────────────
    private data class Slot(
        val view: View, val x: Int, val y: Int, val w: Int, val h: Int, val font: Float = 0f,
    )
    // Every view placed through put, re-laid out on each measure; views added directly with
    // addView are not scaled by this list.
    private val slots = mutableListOf<Slot>()
    // Adds the view at its unscaled design size; onMeasure replaces these params before layout.
    private fun put(v: View, x: Int, y: Int, w: Int, h: Int, font: Float = 0f) {
        slots += Slot(v, x, y, w, h, font); addView(v, LayoutParams(w, h))
    }
    // Single-line, ellipsised white text; vertical centring is added to the given gravity, and
    // size is the design font size that onMeasure scales.
    private fun text(v: TextView, x: Int, y: Int, w: Int, h: Int, size: Float, gravity: Int = Gravity.LEFT) {
        v.gravity = gravity or Gravity.CENTER_VERTICAL
        v.setTextColor(Color.WHITE)
        v.includeFontPadding = false
        v.maxLines = 1
        v.ellipsize = TextUtils.TruncateAt.END
        put(v, x, y, w, h, size)
    }
    // Translucent rounded card placed before its contents, so as an earlier child of the
    // FrameLayout it draws beneath them.
    private fun panel(x: Int, y: Int, w: Int, h: Int) = View(context).also { view ->
        view.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xEB152C46.toInt(), 0xE6111D30.toInt())).apply {
            cornerRadius = 15f; setStroke(1, 0x665279A7)
        }; put(view, x, y, w, h)
    }
    private fun line(x: Int, y: Int, w: Int, h: Int) = View(context).also {
        it.setBackgroundColor(0x445F83AA); put(it, x, y, w, h)
    }
    // Gives the view an id so other views can name it in their nextFocus links.
    private fun focusable(v: View) {
        v.id = View.generateViewId(); v.isFocusable = true; v.isClickable = true
        v.background = focusBackground()
    }

    // Focused and pressed share the highlighted look, a brighter gradient with a 3 px cyan stroke;
    // the empty state set matches any state, so it is added last to act as the fallback.
    private fun focusBackground(): StateListDrawable {
        fun state(focused: Boolean) = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                if (focused) 0xF20B4A78.toInt() else 0xEA172E47.toInt(),
                if (focused) 0xF2092347.toInt() else 0xE6122034.toInt(),
            ),
        ).apply {
            cornerRadius = 12f
            setStroke(if (focused) 3 else 1, if (focused) CYAN else 0x665279A7)
        }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), state(true))
            addState(intArrayOf(android.R.attr.state_pressed), state(true))
            addState(intArrayOf(), state(false))
        }
    }

    // Worked example: 1920×1080 gives scale 2 with no margins; 1920×1200 also gives 2 (the smaller
    // of 2 and 2.22), leaving top = (1200 − 1080) / 2 = 60 px of band above and below.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        scale = minOf(w / 960f, h / 540f)
        val left = (w - 960 * scale) / 2
        val top = (h - 540 * scale) / 2
        // The header shade also covers the band above the canvas, so its height is the scaled 116
        // design units plus top.
        headerShade.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, (116 * scale + top).toInt())
        for (s in slots) {
            s.view.layoutParams = LayoutParams((s.w * scale).toInt(), (s.h * scale).toInt()).apply {
                leftMargin = (s.x * scale + left).toInt(); topMargin = (s.y * scale + top).toInt()
            }
            // font is applied only inside TextViews
            if (s.font > 0f) (s.view as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, s.font * scale)
        }
        // empty is placed without a font size, so its text is scaled here instead of in the slot
        // loop.
        empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * scale)
        // Rows live in a LinearLayout inside the scroll view rather than in slots, so their height
        // is rescaled separately.
        serverViews.forEach { it.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (41 * scale).toInt()) }
        // Called last so the FrameLayout measures children with the params just replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    // ──── live regions ─────────────────────────────────────────────────
    private val backdrop = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    // Fades from dark to clear over the top band so header text stays readable on the backdrop.
    private val headerShade = View(context).apply {
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xC407101D.toInt(), 0x8807101D.toInt(), 0x00000000))
    }
    // Design-to-pixel factor from the latest measure; rows built before the first measure use 1
    // and are corrected in onMeasure.
    private var scale = 1f

    // Last backdrop period, so the image is reloaded only when the period changes.
    private var period: TvDayPeriod? = null

    internal val power = PowerButton(context)
    val serverHeading = TextView(context)
    val settings = TvSettingsButton(context)
    internal val status = TvContrastText(context)
    internal val selectedServer = TvContrastText(context)
    internal val actionLabel = TvContrastText(context)
    internal val feedback = TvContrastText(context)
    private val clock = TvContrastText(context)
    private val date = TvContrastText(context)
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    // The scroll view takes no focus itself, so D-pad moves land on rows, and the scroll view
    // scrolls to keep a focused row visible.
    private val scroll = ScrollView(context).apply {
        isFocusable = false
        isVerticalScrollBarEnabled = false
        overScrollMode = ScrollView.OVER_SCROLL_NEVER
        addView(rows, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
    private val down = TextView(context)
    private val up = TextView(context)
    // Telemetry cards
    private val elapsed = TvMetricView(context, "clock", "Время работы VPN")
    private val session = TvMetricView(context, "download", "За сеанс скачано")
    private val total = TvMetricView(context, "total", "Всего учтено")
    // Row views in list order, matching the server list that caused the last rebuild.
    private var serverViews = listOf<ServerRow>()
    // Code and name of each server at the last rebuild; a change in either rebuilds the rows,
    // while ping, flag or selection changes only update existing ones.
    private var listSignature = listOf<Pair<String, String>>()
    var onSelect: (String) -> Unit = {}
    var onEmpty: () -> Unit = {}
    // Shown only when the list is empty; clicking calls onEmpty, and showServers switches its
    // label between signing in and fetching servers.
    private val empty = TextView(context).apply {
        text = "Войти в аккаунт"; gravity = Gravity.CENTER; isFocusable = true; isClickable = true
        setTextColor(Color.WHITE); id = View.generateViewId()
        setOnClickListener { onEmpty() }
        background = focusBackground()
        contentDescription = "Войти и получить серверы"
    }

    // Children are added in paint order: backdrop, a dimming gradient, the header shade, then
    // slots in the order placed below.
    init {
        setBackgroundColor(0xFF071324.toInt())
        addView(backdrop, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(View(context).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x33071324, 0x071324, 0x22071324))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // onMeasure replaces this height with the scaled one.
        addView(headerShade, LayoutParams(LayoutParams.MATCH_PARENT, 116))

        put(TvBrandView(context), 30, 16, 470, 58)
        text(TvContrastText(context).apply { text = "Свободный доступ в любой мир" }, 117, 75, 383, 22, 14f)
        text(clock, 620, 15, 310, 43, 36f, Gravity.RIGHT); clock.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        text(date, 605, 65, 325, 27, 17f, Gravity.RIGHT)

        // Servers panel
        panel(30, 108, 275, 320)
        text(serverHeading, 44, 116, 247, 31, 19f); serverHeading.text = "Серверы"; focusable(serverHeading)
        line(46, 153, 243, 1)
        put(scroll, 37, 158, 261, 262)
        put(empty, 46, 219, 243, 56)
        put(settings, 30, 442, 275, 68); focusable(settings)

        // Main column
        put(power, 532, 98, 201, 188)
        text(status, 335, 287, 595, 34, 24f, Gravity.CENTER); status.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        text(selectedServer, 335, 322, 595, 30, 21f, Gravity.CENTER)
        text(actionLabel, 335, 354, 595, 24, 14f, Gravity.CENTER)
        // Traffic panel
        panel(460, 386, 345, 46)
        text(down, 466, 387, 162, 44, 20f, Gravity.CENTER); down.setTextColor(CYAN)
        text(up, 637, 387, 162, 44, 20f, Gravity.CENTER); up.setTextColor(PURPLE)
        line(632, 397, 1, 24)
        // Metrics panel
        panel(335, 442, 595, 68)
        put(elapsed, 335, 442, 198, 68)
        put(session, 533, 442, 199, 68)
        put(total, 732, 442, 198, 68)
        line(533, 456, 1, 40); line(732, 456, 1, 40)
        text(feedback, 30, 514, 900, 20, 12f, Gravity.CENTER)

        // Fixed D-pad links; those that depend on the list are reset in showServers. Up from power
        // and down from settings point at themselves, so focus stays put at those edges.
        power.nextFocusLeftId = serverHeading.id
        power.nextFocusDownId = settings.id
        power.nextFocusUpId = power.id
        settings.nextFocusRightId = power.id
        serverHeading.nextFocusRightId = power.id
        settings.nextFocusDownId = settings.id
        empty.nextFocusRightId = power.id
        empty.nextFocusUpId = serverHeading.id
        empty.nextFocusDownId = settings.id
        // Starts with dashes and a zero uptime, and sets the clock, date and backdrop at once.
        setTelemetry("—", "—", "00:00:00", "—", "—"); updateClock()
    }

    // Formats in the zone of now, so a Calendar from another zone prints that zone's time; the
    // backdrop changes only when the hour crosses a period boundary.
    fun updateClock(now: Calendar = Calendar.getInstance()) {
        val next = TvDayPeriod.atHour(now.get(Calendar.HOUR_OF_DAY))
        if (period != next) { backdrop.setImageResource(next.background); period = next }
        clock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = now.timeZone }.format(now.time)
        date.text = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("ru")).apply { timeZone = now.timeZone }.format(now.time)
    }

    // Rebuilds rows only when the code/name list changes, otherwise it updates the existing ones.
    // Example: a ping refresh for the same servers keeps rows and focus intact, while adding a
    // server rebuilds every row.
    fun showServers(servers: List<Server>, selected: String?, signedIn: Boolean) {
        val signature = servers.map { it.code to it.name }
        if (signature != listSignature) {
            // Read before removal, because removing the rows also removes their focus.
            val restoreCode = serverViews.find { it.hasFocus() }?.server?.code
            rows.removeAllViews()
            serverViews = servers.map { server ->
                ServerRow(context, server).apply {
                    // this.server is read at click time, so the click reports the row's current
                    // server after later updates.
                    id = View.generateViewId(); setOnClickListener { onSelect(this.server.code) }
                    nextFocusRightId = power.id
                    rows.addView(this, LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, (41 * scale).toInt()))
                }
            }
            // Chains rows vertically; the first row leads up to the heading and the last leads
            // down to settings.
            serverViews.forEachIndexed { i, view ->
                view.nextFocusUpId = serverViews.getOrNull(i - 1)?.id ?: serverHeading.id
                view.nextFocusDownId = serverViews.getOrNull(i + 1)?.id ?: settings.id
            }
            // Restore focus on the same server.
            serverViews.find { it.server.code == restoreCode }?.requestFocus()
            listSignature = signature
        }
        empty.visibility = if (servers.isEmpty()) VISIBLE else GONE
        empty.text = if (signedIn) "Получить серверы" else "Войти в аккаунт"
        // zip stops at the shorter list; after a rebuild both have the same length.
        servers.zip(serverViews).forEach { (server, view) ->
            view.server = server; view.chosen = server.code == selected; view.invalidate()
        }
        // Navigation between the heading, rows and button follows the real list.
        serverHeading.nextFocusDownId = serverViews.firstOrNull()?.id ?: empty.id
        settings.nextFocusUpId = serverViews.lastOrNull()?.id ?: empty.id
        // Left from power goes to the selected row when one is shown, else to the heading.
        power.nextFocusLeftId = serverViews.find { it.server.code == selected }?.id ?: serverHeading.id
    }

    // Takes preformatted strings; download and upload get arrow prefixes.
    fun setTelemetry(rx: String, tx: String, uptime: String, received: String, all: String) {
        down.text = "↓  $rx"; up.text = "↑  $tx"
        elapsed.setValue(uptime); session.setValue(received); total.setValue(all)
    }
}

/** Большая круговая кнопка питания. */
internal class PowerButton(context: Context) : View(context) {
    /**
     * Setters redraw because the glow, ring and symbol colours depend on these flags.
     */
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

    /**
     * The focus ring depends on focus and pressed state, so both changes trigger a redraw.
     */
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
        // Non-uniform scale: a 402×376 view scales by 2.01 and 2 so the 200×188 drawing fills it.
        c.scale(width / 200f, height / 188f)
        val cx = 100f
        val cy = 94f
        val r = 82f
        val accent = if (connected) GREEN else CYAN

        // Внешнее свечение.
        paint.style = Paint.Style.FILL
        // Transparent at the centre, the accent's RGB at alpha 0x44 at 88% of the 93-unit radius,
        // then transparent again, leaving a glowing band around the body.
        paint.shader = RadialGradient(cx, cy, 93f,
            intArrayOf(0, (accent and 0xFFFFFF) or 0x44000000, 0),
            floatArrayOf(0f, 0.88f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, 94f, paint)

        // Тело кнопки.
        paint.shader = LinearGradient(24f, 10f, 172f, 181f,
            intArrayOf(0xF003393A.toInt(), 0xFA061C31.toInt()),
            null, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, paint)

        // Тонкое кольцо.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 7f
        // Ring gradient runs left to right from grey, or green when connected, to cyan.
        paint.shader = LinearGradient(20f, cy, 180f, cy,
            if (connected) GREEN else 0xFF657A99.toInt(),
            CYAN,
            Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, paint)

        // Shader cleared so the focus ring and symbol use plain paint.color.
        paint.shader = null
        // Фокус-кольцо чуть наружу от кнопки.
        if (hasFocus() || isPressed) {
            paint.color = Color.WHITE
            paint.strokeWidth = 2f
            c.drawCircle(cx, cy, r + 9f, paint)
        }
        // Символ power.
        paint.color = if (busy) MUTED else Color.WHITE
        paint.strokeWidth = 5.5f
        paint.strokeCap = Paint.Cap.ROUND
        // The arc starts at −48° and sweeps 276°, ending at 228°, which leaves an 84° gap at the
        // top for the vertical stroke drawn next.
        c.drawArc(RectF(78f, 74f, 122f, 119f), -48f, 276f, false, paint)
        c.drawLine(cx, 67f, cx, 92f, paint)
        c.restore()
    }
}

/** Строка сервера в списке */
private class ServerRow(context: Context, var server: TvDashboard.Server) : View(context) {
    /**
     * Set by showServers; a chosen row gets the highlighted background and a cyan border even
     * without focus.
     */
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
        // Rebuilt on each draw so the spoken description follows the current name, ping and
        // choice.
        contentDescription = server.name +
            (server.ping?.let { ", $it миллисекунд" } ?: "") +
            (if (chosen) ", выбран" else "")
        c.save()
        // Draws in a 261×43 space while rows are 41 design units high, so the drawing is squeezed
        // slightly vertically.
        c.scale(width / 261f, height / 43f)
        // Подложка строки: невыбранная без фокуса — только тонкая линия снизу,
        // выбранная или в фокусе — градиент с рамкой.
        paint.style = Paint.Style.FILL
        if (!chosen && !hasFocus() && !isPressed) {
            paint.color = 0x285D7897
            c.drawRect(11f, 42f, 249f, 43f, paint)
        } else {
            paint.shader = LinearGradient(0f, 0f, 0f, 43f,
                0xD908365E.toInt(), 0xF1081B3E.toInt(), Shader.TileMode.CLAMP)
            c.drawRoundRect(1.5f, 1.5f, 259.5f, 41.5f, 12f, 12f, paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            // Focus outranks choice: a focused row gets a 2.4 white border, a chosen unfocused row
            // a 1.4 cyan one.
            paint.color = if (hasFocus()) Color.WHITE else CYAN
            paint.strokeWidth = if (hasFocus()) 2.4f else 1.4f
            c.drawRoundRect(1.5f, 1.5f, 259.5f, 41.5f, 12f, 12f, paint)
            paint.style = Paint.Style.FILL
        }
        // Круг с флагом страны.
        val fx = 24f; val fy = 21.5f; val fr = 14f
        // A supplied bitmap is clipped to the circle; without one, the country string is
        // normalised by TvCountries.iso and passed to Flag.draw.
        server.flag?.let { bmp ->
            c.save()
            c.clipPath(Path().apply { addCircle(fx, fy, fr, Path.Direction.CW) })
            // Opaque, so the faint line colour of an unchosen row does not fade the flag.
            paint.color = Color.WHITE; paint.isFilterBitmap = true
            c.drawBitmap(bmp, null, RectF(fx - fr, fy - fr, fx + fr, fy + fr), paint)
            c.restore()
        } ?: Flag.draw(c, fx, fy, fr, TvCountries.iso(server.country), paint)
        // Название сервера.
        paint.color = Color.WHITE
        paint.textSize = 13.5f
        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        // Укорачиваем длинные названия, чтобы они не наезжали на пинг.
        var shown = server.name
        // Drops two characters at a time until the name measures at most 148 units or is two
        // characters long; nothing is appended to mark the cut.
        while (paint.measureText(shown) > 148f && shown.length > 2) shown = shown.dropLast(2).trimEnd(*charArrayOf()) + ""
        c.drawText(shown, 54f, 26.5f, paint)
        // Пинг (справа).
        paint.textSize = 12.5f
        paint.textAlign = Paint.Align.RIGHT
        val ping = server.ping
        // Unknown pings are muted, under 180 green, 180 to 299 amber, 300 and above pink; e.g. 250
        // is amber.
        paint.color = when {
            ping == null -> MUTED
            ping < 180 -> GREEN
            ping < 300 -> 0xFFFFCC73.toInt()
            else -> 0xFFFF6599.toInt()
        }
        c.drawText(ping?.let { "$it" } ?: "", 248f, 26.5f, paint)
        // The paint persists between draws and the name is drawn left-aligned, so the alignment is
        // reset.
        paint.textAlign = Paint.Align.LEFT
        c.restore()
    }
}

/*
 * Builds a TV screen that splits installed apps between VPN and direct routing: a mode spinner,
 * two Bucket columns, a status line and Cancel/Done buttons. Every edit replaces the draft
 * TvRoutingSettings, which is restored from the saved bundle or copied from runtime.routing, and
 * then calls refresh so both columns re-filter the shared apps list. The app list loads on the IO
 * dispatcher, and applying is refused until it has loaded. Applying runs prepareRouting on IO and
 * then runtime.applyRouting, while the saving flag blocks Cancel, moves and repeat presses.
 */
package com.elledor.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextWatcher
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.elledor.app.vpn.VpnInstalledApps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

class TvTunnelingActivity : ComponentActivity() {
    /**
     * Read through the application on every access, so comparisons and apply calls always see the
     * runtime's current routing.
     */
    private val runtime: TvRuntime get() = (application as TvApplication).runtime
    private var apps: List<VpnInstalledApps.App> = emptyList()
    private lateinit var vpn: Bucket
    private lateinit var direct: Bucket
    private lateinit var done: Button
    private lateinit var status: TextView
    /**
     * Set only after loadApps succeeds; while it is false, column moves still show "Загрузка…" and
     * changed settings cannot be applied.
     */
    private var loaded = false
    /**
     * True while an apply coroutine runs; Cancel, item moves and a second apply are ignored until
     * its finally block clears it.
     */
    private var saving = false
    /**
     * Never mutated in place; each change assigns a new value from copy or move, so comparing it
     * with runtime.routing tells whether anything changed.
     */
    lateinit var draft: TvRoutingSettings
    /**
     * LruCache with the default sizeOf counts entries, so at most 48 bitmaps are kept, and the
     * semaphore lets two holders in at once.
     */
    val icons = LruCache<String, Bitmap>(48)
    val iconSlots = Semaphore(2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each field falls back to runtime.routing on its own when its key is absent; an unknown
        // saved mode name would make valueOf throw.
        draft = savedInstanceState?.let {
            TvRoutingSettings(
                TvRoutingSettings.Mode.valueOf(it.getString("mode") ?: runtime.routing.mode.name),
                it.getStringArrayList("vpn")?.toSet() ?: runtime.routing.vpnApps,
                it.getStringArrayList("direct")?.toSet() ?: runtime.routing.directApps,
            )
        } ?: runtime.routing

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(16))
            setBackgroundColor(0xFF080F1D.toInt())
        }
        root.addView(label("Туннелирование · Распределение трафика", 26f))

        // The spinner's positions follow values() order, which is why
        // setSelection(draft.mode.ordinal) and modes[pos] line up.
        val modes = TvRoutingSettings.Mode.values()
        val titles = modes.map { it.title }
        root.addView(Spinner(this).apply {
            adapter = object : ArrayAdapter<String>(this@TvTunnelingActivity, android.R.layout.simple_spinner_item, titles) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    (super.getView(position, convertView, parent) as TextView).apply {
                        // The row text is rewritten from modes[position] and forced white, so it
                        // shows on the dark background.
                        text = modes[position].title; setTextColor(android.graphics.Color.WHITE)
                    }
            }
            contentDescription = "Режим туннелирования"
            background = focusBackground()
            // Runs before the listener is attached further down, so the initial selection does not
            // go through it.
            setSelection(draft.mode.ordinal)
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(50)).apply {
            topMargin = dp(10); bottomMargin = dp(12)
        })

        val columns = LinearLayout(this)
        // Each column gets back the search text saved for it in onSaveInstanceState.
        vpn = Bucket(true, savedInstanceState?.getString("vpnSearch").orEmpty())
        direct = Bucket(false, savedInstanceState?.getString("directSearch").orEmpty())
        columns.addView(vpn.view, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { rightMargin = dp(8) })
        columns.addView(direct.view, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { leftMargin = dp(8) })
        root.addView(columns, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        status = label("Загружаю приложения…", 16f).apply { setPadding(0, dp(8), 0, dp(6)) }
        root.addView(status)

        done = Button(this).apply {
            text = "Готово"; textSize = 20f; isAllCaps = false
            background = focusBackground(); setTextColor(android.graphics.Color.WHITE)
            setOnClickListener { applyAndClose() }
        }
        val actions = LinearLayout(this)
        actions.addView(Button(this).apply {
            text = "Отмена"; textSize = 20f; isAllCaps = false
            background = focusBackground(); setTextColor(android.graphics.Color.WHITE)
            // Finishes without applying, discarding the draft, unless an apply is in progress.
            setOnClickListener { if (!saving) finish() }
        }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { rightMargin = dp(8) })
        actions.addView(done, LinearLayout.LayoutParams(0, dp(48), 1f).apply { leftMargin = dp(8) })
        root.addView(actions)
        setContentView(root)

        (root.getChildAt(1) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Switching mode keeps both app sets; in ALL mode only moves are blocked and the
                // status text changes.
                draft = draft.copy(mode = modes[pos])
                refresh()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back applies the draft rather than discarding it, the same as Done.
            override fun handleOnBackPressed() = applyAndClose()
        })
        root.getChildAt(1).requestFocus()
        // A CancellationException is rethrown so lifecycle cancellation is not reported as a load
        // failure; any other error leaves loaded false.
        lifecycleScope.launch {
            try {
                apps = withContext(Dispatchers.IO) { loadApps(this@TvTunnelingActivity) }
                loaded = true
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                status.text = "Не удалось загрузить приложения. Закройте и откройте настройку повторно."
            }
        }
    }

    /**
     * Truncates toward zero, e.g. 10 at density 1.33 gives 13.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    fun label(value: String, size: Float = 20f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(android.graphics.Color.WHITE)
    }

    /**
     * StateListDrawable uses the first state that matches, so focused, selected and pressed share
     * the highlighted shape and the empty state set must come last as the fallback.
     */
    private fun focusBackground() = StateListDrawable().apply {
        fun shape(active: Boolean) = GradientDrawable().apply {
            setColor(if (active) 0xFF173C53.toInt() else 0xFF102031.toInt())
            cornerRadius = dp(10).toFloat(); setStroke(dp(if (active) 3 else 1), if (active) 0xFF39DEFF.toInt() else 0xFF384859.toInt())
        }
        addState(intArrayOf(android.R.attr.state_focused), shape(true))
        addState(intArrayOf(android.R.attr.state_selected), shape(true))
        addState(intArrayOf(android.R.attr.state_pressed), shape(true))
        addState(intArrayOf(), shape(false))
    }

    private fun refresh() {
        // Returns early if any of these views is still unassigned, so a call made before onCreate
        // has built them does nothing.
        if (!::vpn.isInitialized || !::direct.isInitialized || !::status.isInitialized) return
        vpn.refresh(); direct.refresh()
        if (loaded) status.text = if (draft.mode == TvRoutingSettings.Mode.ALL) "Весь трафик через VPN. Выберите другой режим, чтобы распределить приложения."
        else "OK — перенести приложение. ◀ ▶ — сменить список. Готово / Back — применить."
    }

    /**
     * An unchanged draft closes at once, even before loading; otherwise a changed draft waits for
     * the app list.
     */
    private fun applyAndClose() {
        if (saving) return
        if (draft == runtime.routing) return finish()
        if (!loaded) {
            status.text = "Дождитесь загрузки списка приложений"
            return
        }
        saving = true
        done.isEnabled = false
        // The captured copy is what gets prepared and applied, whatever happens to draft
        // meanwhile.
        val selected = draft
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    prepareRouting(selected, this@TvTunnelingActivity)
                }
                // A false result leaves the screen open with the draft intact, so the user can
                // press Done again.
                if (runtime.applyRouting(selected)) finish()
                else status.text = "Дождитесь завершения подключения или обновления и нажмите «Готово»."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status.text = TvRuntime.errorText(error.message)
            } finally {
                // Runs on success, failure or cancellation, so the buttons never stay locked.
                saving = false
                done.isEnabled = true
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("mode", draft.mode.name)
        outState.putStringArrayList("vpn", ArrayList(draft.vpnApps))
        outState.putStringArrayList("direct", ArrayList(draft.directApps))
        outState.putString("vpnSearch", vpn.search.text.toString())
        outState.putString("directSearch", direct.search.text.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * One column; usesVpn picks which side of the draft it lists and which way a click moves an
     * app.
     */
    inner class Bucket(val usesVpn: Boolean, query: String) {
        val view = LinearLayout(this@TvTunnelingActivity).apply { orientation = LinearLayout.VERTICAL }
        /**
         * The filtered subset the adapter and key handlers read; it is rebuilt only by refresh.
         */
        private var shown: List<VpnInstalledApps.App> = emptyList()
        private val title = label("").apply { setTextColor(if (usesVpn) 0xFF46F0C4.toInt() else 0xFFBBC5D4.toInt()) }
        val search = EditText(this@TvTunnelingActivity).apply {
            hint = "Поиск"; textSize = 18f; isSingleLine = true
            setTextColor(android.graphics.Color.WHITE); setHintTextColor(0xFFBBC5D4.toInt())
            setPadding(dp(12), 0, dp(12), 0)
            background = focusBackground(); setText(query)
            // Focus alone does not open the keyboard; it opens on click, or on centre/Enter
            // through the key listener below.
            setShowSoftInputOnFocus(false)
            setOnClickListener {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
            }
            setOnKeyListener { _, key, event ->
                if (event.action == android.view.KeyEvent.ACTION_UP &&
                    key in setOf(android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER)
                ) { performClick(); true } else false
            }
        }
        /**
         * Reuses the recycled TextView when one is passed in, and builds a padded label only
         * otherwise.
         */
        private val adapter = object : BaseAdapter() {
            override fun getCount() = shown.size
            override fun getItem(position: Int): Any = shown[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
                ((convertView as? TextView) ?: label("", 18f).apply { setPadding(dp(12), dp(10), dp(12), dp(10)) })
                    .apply { text = shown[position].label }
        }
        private val empty = label("Загрузка…", 18f).apply { gravity = Gravity.CENTER; setPadding(dp(12), dp(24), dp(12), dp(24)) }
        val list: ListView = ListView(this@TvTunnelingActivity).apply {
            setAdapter(this@Bucket.adapter); setSelector(focusBackground()); setDivider(null)
            isFocusable = true; isFocusableInTouchMode = true; setItemsCanFocus(false)
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                if (draft.mode == TvRoutingSettings.Mode.ALL || saving) return@OnItemClickListener
                // Moves the package to the opposite side, e.g. from the VPN column with usesVpn
                // true it calls move(pkg, false).
                val app = shown[position]
                draft = draft.move(app.packageName, !usesVpn)
                this@TvTunnelingActivity.refresh()
                if (shown.isNotEmpty()) {
                    requestFocus()
                    // Keeps focus near the same row: moving the item at index 5 out of 6 leaves
                    // lastIndex 4, so index 4 is selected.
                    setSelection(position.coerceAtMost(shown.lastIndex))
                } else (if (usesVpn) direct else vpn).focusPackage(app.packageName)
            }
            // D-pad towards the other column moves focus into that column
            setOnKeyListener { _, key, event ->
                if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                    key == if (usesVpn) android.view.KeyEvent.KEYCODE_DPAD_RIGHT else android.view.KeyEvent.KEYCODE_DPAD_LEFT
                ) {
                    // selectedItemPosition may be -1 when nothing is selected; coerceIn turns it
                    // into 0, and 7 against a three-item list becomes 2.
                    val other = if (usesVpn) direct else vpn
                    // An empty list cannot take a selection, so focus goes to that column's search
                    // field instead.
                    if (other.shown.isEmpty()) other.search.requestFocus()
                    else {
                        other.list.requestFocus()
                        other.list.setSelection(selectedItemPosition.coerceIn(0, other.shown.lastIndex))
                    }
                    true
                } else false
            }
        }

        init {
            view.addView(title, LinearLayout.LayoutParams(MATCH_PARENT, dp(32)))
            view.addView(search, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)).apply { bottomMargin = dp(8) })
            view.addView(FrameLayout(this@TvTunnelingActivity).apply {
                addView(list, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                addView(empty, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // The overlaid label is shown by ListView only while the adapter has no rows.
                list.emptyView = empty
            }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            // This refresh resolves to the Bucket's own method, so typing re-filters only this
            // column.
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = refresh()
                override fun afterTextChanged(s: android.text.Editable?) = Unit
            })
        }

        fun refresh() {
            // The title counts every app on this side, not just the ones matching the search.
            val all = apps.filter { draft.throughVpn(it.packageName) == usesVpn }
            val needle = search.text.toString().trim()
            // The match ignores case and checks both label and package name, e.g. "you" matches
            // "YouTube"; an empty needle matches every app.
            shown = all.filter { it.label.contains(needle, true) || it.packageName.contains(needle, true) }
            title.text = "${if (usesVpn) "Через VPN" else "Без VPN"} · ${all.size}"
            empty.text = when {
                // "Загрузка…" takes priority, so the search message never shows before the list
                // has loaded.
                !loaded -> "Загрузка…"
                needle.isNotEmpty() -> "Ничего не найдено"
                else -> "Список пуст"
            }
            adapter.notifyDataSetChanged()
        }
        fun focusPackage(pkg: String) {
            // Used after a move empties the other column; falls back to the search field if the
            // package is filtered out here.
            val index = shown.indexOfFirst { it.packageName == pkg }
            if (index >= 0) { list.requestFocus(); list.setSelection(index) } else search.requestFocus()
        }
    }
}

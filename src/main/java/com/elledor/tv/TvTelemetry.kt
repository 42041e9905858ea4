/*
 * Tracks VPN traffic and server pings for the TV screen. Byte counters come either from Xray
 * service broadcasts or from polling the AmneziaWG controller every two seconds. sample turns them
 * into per-second rates, a session count and a running received total, and publish packs these
 * into the Snapshot flow. stateChanged resets the per-session fields when the connection identity
 * changes or the tunnel leaves the connected phase, and persist saves them to shared preferences.
 * observeScreen runs until its coroutine is cancelled, starting the state, polling and ping loops;
 * its finally block turns Xray stats off, saves the fields and unregisters the receiver.
 */
package com.elledor.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.elledor.app.vpn.AwgTunnelController
import com.elledor.app.vpn.FreedomVpnService
import com.elledor.app.vpn.VpnControlClient
import com.elledor.app.vpn.VpnSessionController
import com.elledor.app.vpn.XrayVpnService
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/** Real data only: RX/TX are derived from Xray or AmneziaWG byte counters. */
internal class TvTelemetry(context: Context, private val runtime: TvRuntime) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("tv_traffic", Context.MODE_PRIVATE)
    val snapshot = MutableStateFlow(Snapshot())
    val pings = MutableStateFlow<Map<String, Long?>>(emptyMap())
    /**
     * Holds "protocol:server:connectedSince" for the tracked session; while it is empty, sample
     * ignores every counter.
     */
    private var owner = prefs.getString("owner", "").orEmpty()
    private var started = prefs.getLong("started", 0L)
    /**
     * -1 means no counter has been seen yet in this session.
     */
    private var lastRx = prefs.getLong("rx", -1L)
    private var lastTx = prefs.getLong("tx", -1L)
    /**
     * stateChanged never resets this, so it keeps growing across sessions and restarts.
     */
    private var totalRx = prefs.getLong("total", 0L)
    private var displayedRx = "—"; private var displayedTx = "—"; private var sessionRx = -1L
    private var sampleTime = 0L; private var pingKey = ""; private var lastPingAt = 0L; private var pingGeneration = 0
    /**
     * Keyed by ping request id; the receiver completes and removes the entry when a matching
     * PING_RESULT arrives.
     */
    internal val pending = mutableMapOf<String, CompletableDeferred<Long?>>()
    /**
     * Remembers the last flag sent to the Xray service, so repeated calls with the same value send
     * no intent.
     */
    private var xrayRequested = false

    internal fun persist() {
        prefs.edit().putString("owner", owner).putLong("started", started).putLong("rx", lastRx)
            .putLong("tx", lastTx).putLong("total", totalRx).apply()
    }

    internal fun stateChanged(state: VpnSessionController.State) {
        // CHECKING changes nothing, and it also skips the sampling toggle and publish.
        if (state.phase == "CHECKING") return
        if (state.phase == "CONNECTED") {
            val id = "${state.protocol}:${state.server}:${state.connectedSince}"
            val now = SystemClock.elapsedRealtime()
            // A new id, a missing start, or a start later than now restarts the session; the same
            // id keeps the values loaded from preferences.
            if (owner != id || started <= 0L || started > now) {
                owner = id
                // Берем время подключения из состояния, если оно положительное и не в будущем
                started = if (state.connectedSince > 0L && state.connectedSince <= now) state.connectedSince else now
                lastRx = -1L; lastTx = -1L; sessionRx = -1L; sampleTime = 0L
                displayedRx = "—"; displayedTx = "—"
                persist()
            }
        } else if (state.phase in setOf("DISCONNECTED", "DISCONNECTING", "CONNECTING")) {
            owner = ""; started = 0L; lastRx = -1L; lastTx = -1L; sampleTime = 0L; sessionRx = -1L
            displayedRx = "—"; displayedTx = "—"
            persist()
        }
        setXraySampling(state.phase == "CONNECTED" && state.protocol == "XRAY")
        publish()
    }

    private fun setXraySampling(enabled: Boolean) {
        if (enabled == xrayRequested) return
        // If the tunnel is no longer connected over Xray, only the flag is cleared and no intent
        // is sent.
        if (!enabled && (runtime.vpn.state.value.phase != "CONNECTED" || runtime.vpn.state.value.protocol != "XRAY")) {
            xrayRequested = false
            return
        }
        // A startService failure is swallowed, yet xrayRequested is still updated below.
        runCatching {
            app.startService(Intent(app, XrayVpnService::class.java).setAction("com.elledor.app.XRAY_SET_STATS_ENABLED")
                .putExtra("stats_enabled", enabled))
        }
        xrayRequested = enabled
    }

    internal fun sample(rx: Long, tx: Long) {
        if (owner.isBlank() || rx < 0L || tx < 0L) return
        val now = SystemClock.elapsedRealtime()
        // If the counter drops, the whole new value counts as fresh bytes. The first sample
        // (lastRx -1) adds all of rx. With lastRx 5000, rx 8000 adds 3000, while rx 2000 adds
        // 2000.
        val deltaRx = if (lastRx >= 0L && rx >= lastRx) rx - lastRx else rx
        totalRx += deltaRx.coerceAtLeast(0L)
        // Rates need an earlier sample, time that moved forward, and counters that did not drop.
        // For example, 300000 more bytes over 2000 ms gives 150000 B/s, shown as "146 КБ/с".
        if (sampleTime > 0L && now > sampleTime && rx >= lastRx && tx >= lastTx) {
            displayedRx = "${bytes((rx - lastRx) * 1000L / (now - sampleTime))}/с"
            displayedTx = "${bytes((tx - lastTx) * 1000L / (now - sampleTime))}/с"
        }
        lastRx = rx; lastTx = tx; sessionRx = rx; sampleTime = now
        publish()
    }

    internal fun publish() {
        val now = SystemClock.elapsedRealtime()
        val connected = runtime.vpn.state.value.phase == "CONNECTED"
        // For example, 3725000 ms since start gives 3725 s, formatted as 01:02:05.
        val seconds = if (connected && started > 0L) ((now - started).coerceAtLeast(0L) / 1000L) else 0L
        // Rates older than 5 s show as dashes, so the speed clears once samples stop while the
        // elapsed timer keeps running.
        val stale = sampleTime == 0L || now - sampleTime > 5_000L
        snapshot.value = Snapshot(
            if (connected && !stale) displayedRx else "—",
            if (connected && !stale) displayedTx else "—",
            "%02d:%02d:%02d".format(Locale.ROOT, seconds / 3600, seconds / 60 % 60, seconds % 60),
            if (connected && sessionRx >= 0L) bytes(sessionRx) else "—",
            if (totalRx > 0L) bytes(totalRx) else "—"
        )
    }

    suspend fun observeScreen(): Unit = coroutineScope {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action ?: return
                if (action == "com.elledor.app.XRAY_STATS") {
                    // Broadcasts are counted only while the current state is Xray connected, so
                    // late stats after a switch never reach the counters.
                    if (runtime.vpn.state.value.phase == "CONNECTED" && runtime.vpn.state.value.protocol == "XRAY") {
                        sample(
                            intent.getLongExtra("rx_bytes", -1L),
                            intent.getLongExtra("tx_bytes", -1L)
                        )
                    }
                } else if (action == "com.elledor.app.PING_RESULT") {
                    val id = intent.getStringExtra("request_id") ?: return
                    // A reply without "ms" completes with null. Ids that already timed out were
                    // removed, so remove returns null and the reply is dropped.
                    pending.remove(id)?.complete(if (intent.hasExtra("ms"))
                        intent.getLongExtra("ms", 0L) else null)
                }
            }
        }
        ContextCompat.registerReceiver(app, receiver, IntentFilter().apply {
            addAction("com.elledor.app.XRAY_STATS")
            addAction("com.elledor.app.PING_RESULT")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Clearing sampleTime makes the first sample only set a baseline, without a rate computed
        // over a stale interval.
        sampleTime = 0L
        try {
            launch { runtime.vpn.state.collect { stateChanged(it) } }
            launch {
                var tick = 0
                while (isActive) {
                    val state = runtime.vpn.state.value
                    if (state.phase == "CONNECTED" && state.protocol == "AWG") {
                        val traffic = withContext(Dispatchers.IO) {
                            runCatching { AwgTunnelController.getInstance(app).trafficBytes() }.getOrNull()
                        }
                        // The sample is dropped if the state changed during the IO call, so the
                        // old tunnel's bytes never land in a new session.
                        if (runtime.vpn.state.value == state && traffic != null) {
                            sample(traffic.first, traffic.second)
                        }
                    }
                    publish()
                    // With the 2 s delay this saves about every 10 seconds.
                    if (++tick % 5 == 0) persist()
                    delay(2_000)
                }
            }
            // collectLatest cancels a ping round that is still running when the server list
            // changes.
            launch { runtime.servers.collectLatest { measurePings(it) } }
            awaitCancellation()
        } finally {
            setXraySampling(false)
            persist()
            app.unregisterReceiver(receiver)
            // Cancelling the waiters ends any await still pending in measurePings.
            pending.values.forEach(CompletableDeferred<Long?>::cancel)
            pending.clear()
        }
    }

    internal suspend fun measurePings(servers: List<VpnControlClient.Server>) {
        val key = servers.joinToString { "${it.code}${it.ipAddress}" }
        // The same server list measured less than five minutes ago is skipped.
        if (key == pingKey && SystemClock.elapsedRealtime() - lastPingAt < 5 * 60_000L) return
        // Old results stay visible while the same list is re-measured.
        if (key != pingKey) pings.value = emptyMap()
        // The generation makes ids unique per round, so a late reply from an earlier round cannot
        // complete a new waiter.
        val generation = ++pingGeneration
        servers.forEach { server ->
            currentCoroutineContext().ensureActive()
            val id = "tv-$generation-${server.code}"; val reply = CompletableDeferred<Long?>(); pending[id] = reply
            // Falls back to the endpoint's host part: text before the last colon, with IPv6
            // brackets removed.
            val ip = server.ipAddress.ifBlank { server.endpoint.substringBeforeLast(':').removeSurrounding("[", "]") }
            val ms = try {
                app.startService(Intent(app, FreedomVpnService::class.java).setAction("com.elledor.app.PING")
                    .putExtra("request_id", id).putExtra("host", ip)
                    .putExtra("port", 443).putExtra("timeout_ms", 1_200))
                // Waits 1.8 s, longer than the 1.2 s timeout given to the service; running out
                // gives null.
                withTimeoutOrNull(1_800) { reply.await() }
            } catch (e: CancellationException) {
                // Rethrown so collectLatest and the outer cancellation can stop the round.
                throw e
            } catch (e: Exception) {
                null
            } finally { pending.remove(id) }
            pings.value = pings.value + (server.code to ms)
        }
        // Recorded only after a full round, so an interrupted round is retried next time.
        pingKey = key; lastPingAt = SystemClock.elapsedRealtime()
    }

    companion object {
        /**
         * Uses 1024 steps: kilobytes are whole numbers from integer division, while MB and GB get
         * one decimal with a comma, e.g. 1572864 becomes "1,5 МБ".
         */
        fun bytes(value: Long): String = when {
            value < 1024 -> "$value Б"
            value < 1024 * 1024 -> "${value / 1024} КБ"
            value < 1024 * 1024 * 1024 -> "%.1f МБ".format(Locale("ru"), value / 1024.0 / 1024.0)
            else -> "%.1f ГБ".format(Locale("ru"), value / 1024.0 / 1024.0 / 1024.0)
        }
    }

    /**
     * Every field is a preformatted display string, and a dash means no value.
     */
    data class Snapshot(
        val rx: String = "—",
        val tx: String = "—",
        val elapsed: String = "00:00:00",
        val session: String = "—",
        val total: String = "—"
    )
}

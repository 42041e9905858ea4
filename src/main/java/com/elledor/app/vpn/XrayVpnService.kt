package com.elledor.app.vpn

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.elledor.stubs.TunnelEngine

/** The Xray tunnel; while asked, it broadcasts its engine's byte counters each second. */
class XrayVpnService : VpnTunnelService() {
    override fun startEngine(tun: ParcelFileDescriptor, endpoint: String) =
        TunnelEngine(tun, endpoint).also { engine = it }

    override fun command(intent: Intent) {
        if (intent.action != "com.elledor.app.XRAY_SET_STATS_ENABLED") return
        ticker?.removeCallbacksAndMessages(null)
        if (!intent.getBooleanExtra("stats_enabled", false)) return
        val app = applicationContext
        val handler = Handler(Looper.getMainLooper()).also { ticker = it }
        handler.post(object : Runnable {
            override fun run() {
                // Ticking ends with the engine; the next CONNECTED asks again.
                val running = engine?.takeIf { it.running } ?: return
                app.sendBroadcast(
                    Intent("com.elledor.app.XRAY_STATS").setPackage(app.packageName)
                        .putExtra("rx_bytes", running.rxBytes).putExtra("tx_bytes", running.txBytes),
                )
                handler.postDelayed(this, 1_000)
            }
        })
    }

    companion object {
        @Volatile
        private var engine: TunnelEngine? = null
        private var ticker: Handler? = null
    }
}

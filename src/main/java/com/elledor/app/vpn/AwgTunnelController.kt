package com.elledor.app.vpn

import android.content.Context
import android.os.ParcelFileDescriptor
import com.elledor.stubs.TunnelEngine

/** The AmneziaWG tunnel's engine, run by FreedomVpnService. */
class AwgTunnelController private constructor() {
    @Volatile
    private var engine: TunnelEngine? = null

    fun start(tun: ParcelFileDescriptor, endpoint: String): TunnelEngine =
        TunnelEngine(tun, endpoint).also { engine = it }

    /** Bytes (received, sent) that the running tunnel moved; throws when none runs. */
    fun trafficBytes(): Pair<Long, Long> {
        val running = checkNotNull(engine?.takeIf { it.running }) { "AWG_TUNNEL_DOWN" }
        return running.rxBytes to running.txBytes
    }

    companion object {
        private val instance = AwgTunnelController()

        fun getInstance(context: Context): AwgTunnelController = instance
    }
}

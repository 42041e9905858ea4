package com.elledor.app.vpn

import android.content.Intent
import android.os.ParcelFileDescriptor
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/** The AmneziaWG tunnel; also measures server pings. */
class FreedomVpnService : VpnTunnelService() {
    override fun startEngine(tun: ParcelFileDescriptor, endpoint: String) =
        AwgTunnelController.getInstance(this).start(tun, endpoint)

    /** PING: a timed TCP connect, answered by a PING_RESULT broadcast with `ms` only on success. */
    override fun command(intent: Intent) {
        if (intent.action != "com.elledor.app.PING") return
        val id = intent.getStringExtra("request_id") ?: return
        val host = intent.getStringExtra("host").orEmpty()
        val port = intent.getIntExtra("port", 443)
        val timeout = intent.getIntExtra("timeout_ms", 1_000)
        val app = applicationContext
        thread(isDaemon = true, name = "ping-$id") {
            val started = System.nanoTime()
            val ms = runCatching {
                Socket().use { it.connect(InetSocketAddress(host, port), timeout) }
                (System.nanoTime() - started) / 1_000_000L
            }.getOrNull()
            val reply = Intent("com.elledor.app.PING_RESULT").setPackage(app.packageName).putExtra("request_id", id)
            if (ms != null) reply.putExtra("ms", ms)
            app.sendBroadcast(reply)
        }
    }
}

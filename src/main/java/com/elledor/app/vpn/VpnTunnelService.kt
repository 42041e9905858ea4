package com.elledor.app.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.elledor.stubs.TunnelEngine
import java.net.InetAddress

/**
 * The one place that builds the TUN with VpnService.Builder and runs an engine on it.
 * FreedomVpnService (AWG) and XrayVpnService (XRAY) differ in their engine and extra commands.
 */
abstract class VpnTunnelService : VpnService() {
    /** Starts the protocol's engine between [tun] and the server [endpoint] (host:port). */
    protected abstract fun startEngine(tun: ParcelFileDescriptor, endpoint: String): TunnelEngine

    /** Commands other than connect and disconnect. */
    protected open fun command(intent: Intent) = Unit

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            null -> Unit
            // A request stamped before the last connect or disconnect is stale.
            ACTION_CONNECT -> if (intent.getLongExtra(EXTRA_GENERATION, 0L) == VpnConnectionLifecycle.generation) connect()
            ACTION_DISCONNECT -> {
                stopTunnel(this)
                stopSelf()
            }
            else -> command(intent)
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stopTunnel(this)
        super.onRevoke()
    }

    private fun connect() {
        val target = VpnNotificationStore.load(this)
            ?: return VpnNotificationController.state(this, "ERROR", null, null, "VPN_TARGET_MISSING")
        tearDown()
        val error = try {
            establish(target)
        } catch (_: Exception) {
            "VPN_TUNNEL_FAILED"
        }
        if (error != null) tearDown()
        VpnNotificationController.state(this, if (error == null) "CONNECTED" else "ERROR", target, target.server.code, error)
    }

    /** Builds the TUN and starts the engine on it; gives an error code, or null when it runs. */
    private fun establish(target: VpnNotificationStore.Target): String? {
        val builder = Builder().setSession(target.server.name).setMtu(1400)
            .addAddress(InetAddress.getByName("10.66.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // AdGuard's public DNS filters ads for the tunnel's apps.
        if (target.adguard) builder.addDnsServer(InetAddress.getByName("94.140.14.14"))
        // Apps that are not installed are skipped. The engine's own sockets stay outside the
        // tunnel: this app is never among the selected apps and is excluded otherwise.
        if (target.selectedOnly) {
            val added = target.allowedPackages.count { runCatching { builder.addAllowedApplication(it) }.isSuccess }
            if (added == 0) return "VPN_SELECTED_APPS_EMPTY"
        } else {
            (target.excludedPackages + packageName).forEach { runCatching { builder.addDisallowedApplication(it) } }
        }
        // establish() gives null when the user has not allowed this VPN.
        val tun = builder.establish() ?: return "VPN_PERMISSION_REQUIRED"
        val engine = runCatching { startEngine(tun, target.server.endpoint) }
            .onFailure { runCatching { tun.close() } }.getOrThrow()
        running = tun to engine
        return null
    }

    companion object {
        const val ACTION_CONNECT = "com.elledor.app.CONNECT"
        const val ACTION_DISCONNECT = "com.elledor.app.DISCONNECT"
        const val EXTRA_GENERATION = "generation"

        /** The process's one running tunnel, whichever service built it. */
        private var running: Pair<ParcelFileDescriptor, TunnelEngine>? = null

        private fun tearDown() {
            val (tun, engine) = running ?: return
            running = null
            engine.stop()
            runCatching { tun.close() }
        }

        private fun stopTunnel(service: VpnService) {
            tearDown()
            VpnNotificationController.state(service, "DISCONNECTED", null, VpnNotificationController.current(service).server)
        }
    }
}

package com.elledor.app.vpn

import android.content.Context
import android.content.Intent
import com.elledor.app.vpn.VpnNotificationController.State.CONNECTED
import com.elledor.app.vpn.VpnNotificationController.State.CONNECTING
import com.elledor.app.vpn.VpnNotificationController.State.DISCONNECTED
import com.elledor.app.vpn.VpnNotificationController.State.DISCONNECTING
import com.elledor.app.vpn.VpnNotificationController.State.ERROR
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The UI's view of the shared connection record, and its connect and disconnect. */
class VpnSessionController(app: Context) {
    /** [connectedSince] is in SystemClock.elapsedRealtime(). */
    data class State(
        val phase: String = "DISCONNECTED",
        val busy: Boolean = false,
        val server: String? = null,
        val protocol: String? = null,
        val connectedSince: Long = 0L,
    )

    private val app = app.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(view(VpnNotificationController.current(this.app)))
    val state: StateFlow<State> = mutableState.asStateFlow()
    /** The session and target of this controller's last connect, registered once CONNECTED. */
    private var pending: Pair<String, VpnNotificationStore.Target>? = null

    init {
        // Follows the shared record, so a connect made by the boot service shows here too.
        scope.launch {
            VpnNotificationController.records(this@VpnSessionController.app).collect { record ->
                mutableState.value = view(record)
                val (token, target) = pending ?: return@collect
                if (record.state == CONNECTED && record.server == target.server.code && record.protocol == target.protocol) {
                    pending = null
                    VpnCachedRegistry.remember(this@VpnSessionController.app, token, target.server, target.protocol)
                }
            }
        }
    }

    /**
     * Throws a code for a bad policy or an unknown server; otherwise saves the target and starts
     * the CONNECT path that the boot service uses too. The job ends when the attempt settles.
     */
    fun connect(sessionToken: String, selectedServerCode: String, protocol: String, attachAdGuard: Boolean, policy: VpnRoutingPolicy): Job {
        policy.validate()
        val server = VpnFastConnect.server(app, sessionToken, selectedServerCode, protocol)
            ?: VpnNotificationStore.load(app)?.server?.takeIf { it.code == selectedServerCode }
            ?: error("VPN_SERVER_UNAVAILABLE")
        val target = VpnNotificationStore.Target(
            server, protocol, attachAdGuard, policy.selectedOnly, policy.allowedPackages, policy.excludedPackages,
        )
        val generation = ++VpnConnectionLifecycle.generation
        VpnNotificationStore.save(app, target, generation)
        pending = sessionToken to target
        VpnNotificationController.state(app, "CONNECTING", target, server.code)
        app.startService(
            Intent(app, VpnNotificationActionService::class.java)
                .setAction(VpnNotificationActionService.ACTION_CONNECT)
                .putExtra(VpnTunnelService.EXTRA_GENERATION, generation),
        )
        return scope.launch { VpnNotificationController.records(app).first { it.state != CONNECTING } }
    }

    /** Stops the tunnel; the job completes once the record is DISCONNECTED. */
    fun disconnect(): Job {
        VpnConnectionLifecycle.generation++
        pending = null
        val record = VpnNotificationController.current(app)
        // A failed attempt has already torn its tunnel down.
        if (record.state == DISCONNECTED || record.state == ERROR) {
            VpnNotificationController.state(app, "DISCONNECTED", null, record.server)
            return Job().apply { complete() }
        }
        VpnNotificationController.state(app, "DISCONNECTING", null, record.server)
        val service = if (record.protocol == "XRAY") XrayVpnService::class.java else FreedomVpnService::class.java
        app.startService(Intent(app, service).setAction(VpnTunnelService.ACTION_DISCONNECT))
        return scope.launch { VpnNotificationController.records(app).first { it.state == DISCONNECTED } }
    }

    private fun view(record: VpnNotificationController.Record) = State(
        record.state.name,
        record.state == CONNECTING || record.state == DISCONNECTING,
        record.server,
        record.protocol,
        record.connectedSince,
    )
}

package com.elledor.app.vpn

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The one connection record, shared by the tunnel services, the boot service and the UI: kept in
 * SharedPreferences and mirrored in a process-wide flow.
 */
object VpnNotificationController {
    enum class State { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR }

    /** [connectedSince] is in SystemClock.elapsedRealtime(), 0 unless CONNECTED. */
    data class Record(
        val state: State = State.DISCONNECTED,
        val server: String? = null,
        val protocol: String? = null,
        val connectedSince: Long = 0L,
        val error: String? = null,
    )

    private var owner: Context? = null
    private var mirror = MutableStateFlow(Record())

    /** The flow of the record; a new application (a test's) reads it anew from its preferences. */
    @Synchronized
    fun records(context: Context): StateFlow<Record> {
        val app = context.applicationContext
        if (owner !== app) {
            owner = app
            val prefs = prefs(app)
            mirror = MutableStateFlow(Record(
                runCatching { State.valueOf(prefs.getString("state", null)!!) }.getOrDefault(State.DISCONNECTED),
                prefs.getString("server", null),
                prefs.getString("protocol", null),
                prefs.getLong("since", 0L),
                prefs.getString("error", null),
            ))
        }
        return mirror
    }

    fun current(context: Context): Record = records(context).value

    @Synchronized
    fun state(context: Context, phase: String, target: VpnNotificationStore.Target?, server: String?, error: String? = null) {
        val previous = current(context)
        val state = State.valueOf(phase)
        val code = server ?: target?.server?.code
        val record = Record(
            state,
            code,
            target?.protocol ?: previous.protocol,
            when {
                state != State.CONNECTED -> 0L
                // A repeated CONNECTED of the same tunnel keeps its start.
                previous.state == State.CONNECTED && previous.server == code -> previous.connectedSince
                else -> SystemClock.elapsedRealtime()
            },
            error,
        )
        prefs(context).edit().putString("state", record.state.name).putString("server", record.server)
            .putString("protocol", record.protocol).putLong("since", record.connectedSince)
            .putString("error", record.error).commit()
        mirror.value = record
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("vpn_notification_state", Context.MODE_PRIVATE)
}

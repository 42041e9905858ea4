package com.elledor.tv

import kotlinx.coroutines.flow.first

/**
 * Returns true only if the session settled in DISCONNECTED after disconnect finished.
 */
suspend fun disconnectBeforeInstall(activity: TvActivity): Boolean {
    activity.feedback.text = "Отключаю VPN перед установкой…"
    return activity.runtime.run {
        vpn.disconnect().join()
        // Wait until the session has settled, then check it actually ended up disconnected
        vpn.state.first { !it.busy }.phase == "DISCONNECTED"
    }
}

package com.elledor.app.vpn

import android.content.Context

/** Reconnects through servers already reached in this session, until access is denied. */
object VpnFastConnect {
    /** The bound session and a version that each denial raises, so late answers can be told apart. */
    object epoch {
        @Volatile
        var session: String? = null
            private set

        @Volatile
        var authorizationVersion: Long = 0L
            internal set

        /** Binding another session forgets the previous session's denial reason. */
        @Synchronized
        fun bind(token: String) {
            if (session != token) reason = null
            session = token
        }
    }

    /** The code of the last denial of the bound session, null when none. */
    @Volatile
    var reason: String? = null
        private set

    fun server(context: Context, token: String, code: String, protocol: String): VpnControlClient.Server? =
        VpnCachedRegistry.server(context, token, code, protocol)

    fun clear(context: Context) {
        VpnCachedRegistry.clear(context)
    }

    fun deny(context: Context, reason: String) {
        VpnCachedRegistry.clear(context)
        synchronized(epoch) {
            this.reason = reason
            epoch.authorizationVersion++
        }
    }
}

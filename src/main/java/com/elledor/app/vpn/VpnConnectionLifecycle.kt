package com.elledor.app.vpn

object VpnConnectionLifecycle {
    /**
     * Raised by each connect and disconnect; a request stamped with an older value is stale. It
     * starts at the wall clock, so a new process is never older than targets an earlier one saved.
     */
    @Volatile
    var generation: Long = System.currentTimeMillis()
}

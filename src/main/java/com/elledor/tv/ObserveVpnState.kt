package com.elledor.tv

/**
 * Triggers a full render on every VPN state emission, ending only by exception or cancellation.
 */
suspend fun observeVpnState(activity: TvActivity): Nothing = activity.runtime.vpn.state.collect { activity.render() }

package com.elledor.app.vpn

/**
 * Which apps the tunnel carries: only [allowedPackages] when [selectedOnly], else every app but
 * [excludedPackages].
 */
data class VpnRoutingPolicy(
    val selectedOnly: Boolean = false,
    val allowedPackages: Set<String> = emptySet(),
    val excludedPackages: Set<String> = emptySet(),
) {
    /** Throws a code that TvRuntime.errorText knows. */
    fun validate() {
        require(!selectedOnly || allowedPackages.isNotEmpty()) { "VPN_SELECTED_APPS_EMPTY" }
        // Each mode uses one list; a filled list of the other mode contradicts it.
        require(if (selectedOnly) excludedPackages.isEmpty() else allowedPackages.isEmpty()) {
            "VPN_ROUTING_POLICY_INVALID"
        }
    }
}

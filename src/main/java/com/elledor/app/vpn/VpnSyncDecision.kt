package com.elledor.app.vpn

/** Decides when the control API has taken this session's VPN access away. */
object VpnSyncDecision {
    /** Session, device and account codes after which the stored servers may not be used. */
    private val revoking = setOf(
        "SESSION_REQUIRED", "SESSION_INVALID", "SESSION_REVOKED",
        "DEVICE_BLOCKED", "DEVICE_REVOKED", "DEVICE_APPROVAL_PENDING", "PRIMARY_DEVICE_NOT_ACTIVATED",
        "ACCOUNT_BLOCKED", "ACCOUNT_PENDING", "VPN_NOT_ALLOWED", "VPN_ACCESS_SUSPENDED",
    )

    fun denied(response: VpnControlClient.Bootstrap): Boolean = response.keyAction == "DENY"

    fun denied(error: Exception): Boolean = error is VpnControlClient.ApiException && error.detail in revoking
}

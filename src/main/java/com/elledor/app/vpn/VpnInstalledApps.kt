package com.elledor.app.vpn

object VpnInstalledApps {
    data class App(val label: String, val packageName: String)
}

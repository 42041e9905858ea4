package com.elledor.tv

import android.content.Context

/**
 * In SELECTED mode at least one chosen app must still be installed; the message is a code that
 * errorText understands.
 */
internal fun prepareRouting(settings: TvRoutingSettings, context: Context) {
    if (settings.mode != TvRoutingSettings.Mode.SELECTED) return
    val installed = settings.vpnApps.any { runCatching { context.packageManager.getPackageInfo(it, 0) }.isSuccess }
    check(installed) { "VPN_SELECTED_APPS_EMPTY" }
}

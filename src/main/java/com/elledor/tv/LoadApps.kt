package com.elledor.tv

import android.content.Context
import android.content.Intent
import com.elledor.app.vpn.VpnInstalledApps

/**
 * The apps a user can start (LAUNCHER or LEANBACK_LAUNCHER), without this one, sorted by label.
 */
internal fun loadApps(context: Context): List<VpnInstalledApps.App> {
    val pm = context.packageManager
    return listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)
        .flatMap { pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(it), 0) }
        .map { it.activityInfo.applicationInfo }
        .filter { it.packageName != context.packageName }
        .distinctBy { it.packageName }
        .map { VpnInstalledApps.App(pm.getApplicationLabel(it).toString(), it.packageName) }
        .sortedBy { it.label.lowercase() }
}

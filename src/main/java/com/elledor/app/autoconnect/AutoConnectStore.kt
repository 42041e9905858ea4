package com.elledor.app.autoconnect

import android.content.Context

/** Start at boot and the favourite server, read by the boot receiver and service. */
object AutoConnectStore {
    private fun prefs(context: Context) =
        context.getSharedPreferences("vpn_autoconnect", Context.MODE_PRIVATE)

    fun isAutoStartEnabled(context: Context): Boolean = prefs(context).getBoolean("auto_start", false)

    fun setAutoStartEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("auto_start", enabled).apply()
    }

    fun getMode(context: Context): String = prefs(context).getString("mode", null) ?: "BOOT"

    fun getFavoriteServer(context: Context): String? = prefs(context).getString("favorite_server", null)

    fun setFavoriteServer(context: Context, code: String?) {
        prefs(context).edit().putString("favorite_server", code).apply()
    }
}

package com.elledor.app.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The connection target that the CONNECT path starts, kept across restarts for the boot service. */
object VpnNotificationStore {
    data class Target(
        val server: VpnControlClient.Server,
        val protocol: String,
        val adguard: Boolean,
        val selectedOnly: Boolean,
        val allowedPackages: Set<String>,
        val excludedPackages: Set<String>,
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences("vpn_notification_target", Context.MODE_PRIVATE)

    /** A target older than the stored one ([generation] below its generation) is ignored. */
    fun save(context: Context, target: Target, generation: Long) {
        val prefs = prefs(context)
        if (generation < prefs.getLong("generation", Long.MIN_VALUE)) return
        val json = JSONObject()
            .put("server", target.server.toJson())
            .put("protocol", target.protocol)
            .put("adguard", target.adguard)
            .put("selectedOnly", target.selectedOnly)
            .put("allowed", JSONArray(target.allowedPackages.sorted()))
            .put("excluded", JSONArray(target.excludedPackages.sorted()))
        prefs.edit().putLong("generation", generation).putString("target", json.toString()).commit()
    }

    fun load(context: Context): Target? {
        val raw = prefs(context).getString("target", null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            fun set(name: String): Set<String> = json.getJSONArray(name).let { array ->
                (0 until array.length()).map(array::getString).toSet()
            }
            Target(
                VpnControlClient.Server.fromJson(json.getJSONObject("server")),
                json.getString("protocol"),
                json.getBoolean("adguard"),
                json.getBoolean("selectedOnly"),
                set("allowed"),
                set("excluded"),
            )
        }.getOrNull()
    }

    /** True when the stored target is for the server [code]. */
    fun retarget(context: Context, code: String): Boolean = load(context)?.server?.code == code
}

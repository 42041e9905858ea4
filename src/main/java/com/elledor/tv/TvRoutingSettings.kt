/*
 * Holds the TV per-app VPN routing choice: a mode plus two package sets, of which only the one
 * matching the mode is consulted. throughVpn answers for a single package, and policy converts the
 * same choice into a VpnRoutingPolicy for the tunnel. Instances are immutable, so move returns an
 * edited copy. read and save store the whole object as one JSON string in private shared
 * preferences.
 */
package com.elledor.tv

import android.content.Context
import com.elledor.app.vpn.VpnRoutingPolicy
import org.json.JSONArray
import org.json.JSONObject

data class TvRoutingSettings(
    val mode: Mode = Mode.ALL,
    val vpnApps: Set<String> = emptySet(),
    val directApps: Set<String> = emptySet()
) {
    enum class Mode(val title: String) {
        ALL("Весь трафик через VPN"),
        SELECTED("Только выбранные через VPN"),
        EXCEPT("Всё через VPN, кроме выбранных")
    }

    fun throughVpn(pkg: String): Boolean = when (mode) {
        Mode.ALL -> true
        Mode.SELECTED -> pkg in vpnApps
        Mode.EXCEPT -> pkg !in directApps
    }

    /**
     * Only the set used by the current mode changes, and in ALL nothing changes. For example, in
     * EXCEPT with vpn=false the package is added to directApps, so throughVpn then returns false
     * for it.
     */
    fun move(pkg: String, vpn: Boolean): TvRoutingSettings = when (mode) {
        Mode.ALL -> this
        Mode.SELECTED -> copy(vpnApps = if (vpn) vpnApps + pkg else vpnApps - pkg)
        Mode.EXCEPT -> copy(directApps = if (vpn) directApps - pkg else directApps + pkg)
    }

    fun policy(): VpnRoutingPolicy = when (mode) {
        Mode.ALL -> VpnRoutingPolicy()
        Mode.SELECTED -> VpnRoutingPolicy(selectedOnly = true, allowedPackages = vpnApps)
        Mode.EXCEPT -> VpnRoutingPolicy(excludedPackages = directApps)
    }

    companion object {
        private const val PREFS = "tv_app_routing"
        fun read(context: Context): TvRoutingSettings {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("settings", null) ?: return TvRoutingSettings()
            // Any parse failure, such as bad JSON or a missing or unknown mode, yields SELECTED
            // with empty sets. This differs from the ALL default returned when nothing has been
            // stored.
            return runCatching {
                val json = JSONObject(raw)
                fun set(name: String): Set<String> {
                    val array = json.optJSONArray(name) ?: JSONArray()
                    // Blank entries are dropped, and toSet collapses duplicates.
                    return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }.toSet()
                }
                TvRoutingSettings(
                    Mode.valueOf(json.getString("mode")),
                    set("vpn"),
                    set("direct")
                )
            }.getOrDefault(TvRoutingSettings(Mode.SELECTED))
        }

        /**
         * The result comes from commit, so the write is synchronous and false means it was not
         * stored. Sorting the sets makes equal settings serialize to identical JSON.
         */
        fun save(context: Context, value: TvRoutingSettings): Boolean {
            val json = JSONObject()
                .put("mode", value.mode.name)
                .put("vpn", JSONArray(value.vpnApps.sorted()))
                .put("direct", JSONArray(value.directApps.sorted()))
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("settings", json.toString()).commit()
        }
    }
}

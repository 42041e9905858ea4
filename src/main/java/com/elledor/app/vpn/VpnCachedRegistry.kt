package com.elledor.app.vpn

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The servers that a connect of one session reached CONNECTED with, one entry per code and
 * protocol. Only the hex SHA-256 of the session token is stored; another token reads nothing.
 */
object VpnCachedRegistry {
    private fun prefs(context: Context) = context.getSharedPreferences("vpn_cached_registry", Context.MODE_PRIVATE)

    private fun owner(token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Entries as JSON objects (server fields plus "protocol"), empty for a blank or other token. */
    private fun entries(context: Context, token: String): List<JSONObject> = runCatching {
        val prefs = prefs(context)
        if (token.isBlank() || prefs.getString("owner", null) != owner(token)) return emptyList()
        val array = JSONArray(prefs.getString("entries", null) ?: return emptyList())
        (0 until array.length()).map { array.getJSONObject(it) }
    }.getOrDefault(emptyList())

    private fun write(context: Context, token: String, entries: List<JSONObject>) {
        prefs(context).edit()
            .putString("owner", owner(token))
            .putString("entries", JSONArray().apply { entries.forEach { put(it) } }.toString())
            .apply()
    }

    @Synchronized
    fun read(context: Context, token: String): List<VpnControlClient.Server> =
        entries(context, token).map { VpnControlClient.Server.fromJson(it) }

    /** Keeps only the entries whose code the latest server list still holds. */
    @Synchronized
    fun retain(context: Context, token: String, codes: Set<String>) {
        val entries = entries(context, token)
        val kept = entries.filter { it.getString("code") in codes }
        if (kept.size != entries.size) write(context, token, kept)
    }

    /** Entries of an earlier session are dropped when another session remembers a server. */
    @Synchronized
    fun remember(context: Context, token: String, server: VpnControlClient.Server, protocol: String) {
        if (token.isBlank()) return
        val others = entries(context, token).filterNot { it.getString("code") == server.code && it.optString("protocol") == protocol }
        write(context, token, others + server.toJson().put("protocol", protocol))
    }

    @Synchronized
    fun server(context: Context, token: String, code: String, protocol: String): VpnControlClient.Server? =
        entries(context, token)
            .firstOrNull { it.getString("code") == code && it.optString("protocol") == protocol }
            ?.let { VpnControlClient.Server.fromJson(it) }

    @Synchronized
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}

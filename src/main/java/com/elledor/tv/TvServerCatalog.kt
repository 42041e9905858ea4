/*
 * Caches the last server list in private preferences together with a SHA-256 hex digest of the
 * token that stored it. A blank token or a different token therefore reads nothing. replace writes
 * both keys in one asynchronous edit. read returns null on an owner mismatch, missing data or any
 * parse error.
 */
package com.elledor.tv

import android.content.Context
import android.content.SharedPreferences
import com.elledor.app.vpn.VpnControlClient
import java.security.MessageDigest
import org.json.JSONArray

/** Last stored server list, bound to the hash of the token that stored it. */
class TvServerCatalog(context: Context) {
    private val prefs = context.getSharedPreferences("tv_server_catalog", Context.MODE_PRIVATE)

    private fun owner(token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun read(token: String): List<VpnControlClient.Server>? = runCatching {
        if (token.isBlank() || prefs.getString("owner", null) != owner(token)) return null
        val array = JSONArray(prefs.getString("servers", null) ?: return null)
        (0 until array.length()).map { VpnControlClient.Server.fromJson(array.getJSONObject(it)) }
    }.getOrNull()

    fun replace(token: String, servers: List<VpnControlClient.Server>) {
        require(token.isNotBlank())
        prefs.edit()
            .putString("owner", owner(token))
            .putString("servers", JSONArray().apply {
                // When several servers share a code, only the first one is kept.
                servers.distinctBy { it.code }.forEach { put(it.toJson()) }
            }.toString())
            .apply()
    }

    companion object {
        fun recommend(
            servers: List<VpnControlClient.Server>,
            pings: Map<String, Long?>,
            selected: String?
        ): VpnControlClient.Server? {
            // The lowest measured ping wins, and servers with a null or absent ping are skipped.
            // For example, with pings {a:80, b:null, c:40} the result is c. With no measurements
            // the result is the selected code, then the first server, then null for an empty list.
            val measured = servers.filter { pings[it.code] != null }.minByOrNull { pings[it.code]!! }
            return measured ?: servers.firstOrNull { it.code == selected } ?: servers.firstOrNull()
        }
    }
}

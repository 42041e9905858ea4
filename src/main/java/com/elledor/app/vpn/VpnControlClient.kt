package com.elledor.app.vpn

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** JSON client of the control API; the system property `elledor.control.url` points it elsewhere. */
class VpnControlClient(
    private val baseUrl: String = System.getProperty("elledor.control.url") ?: "https://control.elledor.example",
) {
    data class Server(val code: String, val name: String, val country: String, val ipAddress: String, val endpoint: String) {
        fun toJson(): JSONObject = JSONObject()
            .put("code", code).put("name", name).put("country", country)
            .put("ip_address", ipAddress).put("endpoint", endpoint)

        companion object {
            fun fromJson(json: JSONObject) = Server(
                json.getString("code"),
                json.optString("name"),
                json.optString("country"),
                json.optString("ip_address"),
                json.optString("endpoint"),
            )
        }
    }

    /** An error answer of the API; [detail] is its code, e.g. INVALID_CREDENTIALS. */
    class ApiException(val detail: String) : Exception(detail)

    data class Bootstrap(val keyAction: String, val reason: String?, val servers: List<Server>)

    suspend fun login(login: String, password: String, deviceId: String, deviceName: String, platform: String): JSONObject =
        post(
            "login",
            JSONObject().put("login", login).put("password", password).put("device_id", deviceId)
                .put("device_name", deviceName).put("platform", platform),
            null,
        )

    suspend fun bootstrap(token: String): Bootstrap {
        val json = post("bootstrap", JSONObject(), token)
        val servers = json.optJSONArray("servers") ?: JSONArray()
        return Bootstrap(
            json.getString("key_action"),
            if (json.isNull("reason")) null else json.getString("reason").ifBlank { null },
            (0 until servers.length()).map { Server.fromJson(servers.getJSONObject(it)) },
        )
    }

    /** Network failures throw IOException; an error answer with a code throws [ApiException]. */
    private suspend fun post(path: String, body: JSONObject, token: String?): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (status >= 400) {
                val detail = json?.optString("detail").orEmpty()
                throw if (detail.isNotBlank()) ApiException(detail) else IOException("HTTP $status")
            }
            json ?: throw IOException("Not a JSON answer")
        } finally {
            connection.disconnect()
        }
    }
}

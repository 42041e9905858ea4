// Stand-in for the control API server (sign-in and server list), used by the tests and the README start.
// Accounts (salted PBKDF2 hashes, a status each) and servers are read from dataDir on every request.
// Accounts in stubs/data: "demo" / "demo-pass" (ACTIVE) and "blocked" / "blocked-pass" (BLOCKED).
package com.elledor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** [delayMs] holds each answer back, like a distant server. */
class ControlServer(port: Int = 0, private val dataDir: File = File("stubs/data"), private val delayMs: Long = 0) {
    private class Refusal(val status: Int, val detail: String) : Exception(detail)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()

    /** Session token to the login that it was issued for; tokens live as long as the server. */
    private val sessions = ConcurrentHashMap<String, String>()

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/login") { exchange -> answer(exchange) { login(it) } }
        http.createContext("/bootstrap") { exchange -> answer(exchange) { bootstrap(exchange) } }
    }

    fun start() = http.start()

    fun stop() = http.stop(0)

    /** POST {login, password, device_id, device_name, platform}: a new session token. */
    private fun login(body: JSONObject): JSONObject {
        val login = body.getString("login")
        val password = body.getString("password")
        if (body.optString("device_id").isBlank()) throw Refusal(400, "DEVICE_ID_UNAVAILABLE")
        val data = accounts()
        val account = account(data, login)
        if (account == null || !matches(password, account, data.getInt("iterations"))) throw Refusal(401, "INVALID_CREDENTIALS")
        val token = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        sessions[token] = login
        return JSONObject()
            .put("ok", true)
            .put("session_token", token)
            .put("account", JSONObject().put("login", login).put("status", account.getString("status")))
    }

    /** POST with "Authorization: Bearer <token>": the server list, or a denial for an account that is not ACTIVE. */
    private fun bootstrap(exchange: HttpExchange): JSONObject {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!header.startsWith("Bearer ") || header.length == 7) throw Refusal(401, "SESSION_REQUIRED")
        val login = sessions[header.substring(7)] ?: throw Refusal(401, "SESSION_INVALID")
        val status = account(accounts(), login)?.getString("status") ?: throw Refusal(401, "SESSION_REVOKED")
        if (status != "ACTIVE") {
            return JSONObject().put("key_action", "DENY").put("reason", "ACCOUNT_$status").put("servers", JSONArray())
        }
        return JSONObject()
            .put("key_action", "SYNC")
            .put("reason", JSONObject.NULL)
            .put("servers", JSONArray(File(dataDir, "servers.json").readText()))
    }

    private fun accounts() = JSONObject(File(dataDir, "accounts.json").readText())

    private fun account(data: JSONObject, login: String): JSONObject? {
        val accounts = data.getJSONArray("accounts")
        return (0 until accounts.length()).map { accounts.getJSONObject(it) }.firstOrNull { it.getString("login") == login }
    }

    private fun matches(password: String, account: JSONObject, iterations: Int): Boolean {
        val decoder = Base64.getDecoder()
        val expected = decoder.decode(account.getString("hash"))
        val spec = PBEKeySpec(password.toCharArray(), decoder.decode(account.getString("salt")), iterations, expected.size * 8)
        val actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return MessageDigest.isEqual(expected, actual)
    }

    /** Answers 200 with the handler's JSON, or an error status with {"detail": CODE}. */
    private fun answer(exchange: HttpExchange, handle: (JSONObject) -> JSONObject) {
        Thread.sleep(delayMs)
        val (status, json) = try {
            if (exchange.requestMethod != "POST") throw Refusal(405, "METHOD_NOT_ALLOWED")
            val text = exchange.requestBody.bufferedReader().use { it.readText() }
            200 to handle(if (text.isBlank()) JSONObject() else JSONObject(text))
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("detail", refusal.detail)
        } catch (error: JSONException) {
            422 to JSONObject().put("detail", "REQUEST_INVALID")
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stand-in alone: the port is the first argument (8787 when none); prints its URL. */
fun main(args: Array<String>) {
    val server = ControlServer(args.firstOrNull()?.toInt() ?: 8787)
    server.start()
    println(server.url)
}

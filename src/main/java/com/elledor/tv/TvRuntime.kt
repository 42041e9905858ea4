/*
 * Keeps the TV app's session and VPN choices: the token, login, protocol, AdGuard flag and
 * auto-server flag are kept in a private SharedPreferences file, and the favourite server is kept
 * through AutoConnectStore. The server list is a StateFlow filled from the local catalog or the
 * cached registry. refreshServers replaces that list from a bootstrap call and then rereads the
 * cache. The selected, protocol and adguard setters, readCache and applyRouting call
 * rememberTarget, which saves the resolved launch target to VpnNotificationStore, and background
 * results are dropped once the token or authorization version has changed.
 */
package com.elledor.tv

import android.content.Context
import android.os.Build
import com.elledor.app.autoconnect.AutoConnectStore
import com.elledor.app.vpn.VpnCachedRegistry
import com.elledor.app.vpn.VpnConnectionLifecycle
import com.elledor.app.vpn.VpnControlClient
import com.elledor.app.vpn.VpnFastConnect
import com.elledor.app.vpn.VpnNotificationStore
import com.elledor.app.vpn.VpnSessionController
import com.elledor.app.vpn.VpnSyncDecision
import com.elledor.core.DeviceIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TvRuntime(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("vpn_freedom_tv", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps a failed refresh or reconnect from cancelling the scope's other
     * children, and Main.immediate runs launched blocks at once when the caller is already on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the running refresh: refreshServers starts no second one while it is active, and login
     * cancels it and waits for it to finish.
     */
    private var syncJob: Job? = null
    private val catalog = TvServerCatalog(app)
    internal val flags = TvFlagCache(app)
    val vpn = VpnSessionController(app)
    internal var routing: TvRoutingSettings = TvRoutingSettings.read(app)
        private set
    /**
     * The lambda lets updates ask, at any time, whether the tunnel phase is currently "CONNECTED".
     */
    internal val updates = TvUpdates(app, scope, { vpn.state.value.phase == "CONNECTED" })
    /**
     * Built on first access, such as recommendedServer; it receives this runtime itself.
     */
    internal val telemetry by lazy { TvTelemetry(app, this) }

    private val mutableServers = MutableStateFlow<List<VpnControlClient.Server>>(emptyList())
    val servers: StateFlow<List<VpnControlClient.Server>> = mutableServers.asStateFlow()
    val notice = MutableStateFlow("")
    val syncing = MutableStateFlow(false)
    /**
     * prefs is set above, so token can be read here; binding the epoch to a stored token lets
     * isCurrent match later refreshes, and readCache fills the list and selection from disk.
     */
    init {
        if (token.isNotBlank()) VpnFastConnect.epoch.bind(token)
        readCache()
    }

    /**
     * Empty when logged out; refreshServers does nothing for a blank token.
     */
    val token: String get() = prefs.getString("session_token", "").orEmpty()
    val login: String get() = prefs.getString("login", "").orEmpty()
    var selected: String?
        get() = AutoConnectStore.getFavoriteServer(app)
        set(value) { AutoConnectStore.setFavoriteServer(app, value); rememberTarget() }
    /**
     * Defaults to "AWG" when nothing is stored.
     */
    var protocol: String get() = prefs.getString("protocol", "AWG").orEmpty(); set(value) { prefs.edit().putString("protocol", value).apply(); rememberTarget() }
    var adguard: Boolean get() = prefs.getBoolean("adguard", false); set(value) { prefs.edit().putBoolean("adguard", value).apply(); rememberTarget() }
    /**
     * Unlike the other setters, this one does not call rememberTarget, since the flag is not part
     * of the saved target.
     */
    var autoServer: Boolean get() = prefs.getBoolean("auto_server", false); set(value) { prefs.edit().putBoolean("auto_server", value).apply() }

    /**
     * When recommend returns null, selected becomes null and that null is stored.
     */
    fun chooseAutoServer() {
        selected = recommendedServer()?.code
    }

    fun recommendedServer(): VpnControlClient.Server? = TvServerCatalog.recommend(
        servers.value,
        telemetry.pings.value,
        selected,
    )

    /**
     * Saves nothing when the selected code is not in the current list. The launch server is the
     * VpnFastConnect result when one exists, otherwise the list entry, and it is stored with the
     * current lifecycle generation.
     */
    private fun rememberTarget() {
        val server = servers.value.firstOrNull { it.code == selected } ?: return
        val launch = VpnFastConnect.server(app, token, server.code, protocol) ?: server
        val policy = routing.policy()
        VpnNotificationStore.save(
            app,
            VpnNotificationStore.Target(
                launch,
                protocol,
                adguard,
                policy.selectedOnly,
                policy.allowedPackages,
                policy.excludedPackages,
            ),
            VpnConnectionLifecycle.generation,
        )
    }

    /**
     * Returns false, leaving settings unchanged, while the VPN is busy or an update is installing.
     * Equal settings return true without saving. A failed save throws with
     * "VPN_ROUTING_SAVE_FAILED", which errorText can map.
     */
    internal fun applyRouting(value: TvRoutingSettings): Boolean {
        if (vpn.state.value.busy || updates.installing) return false
        value.policy().validate()
        if (value == routing) return true
        // When the new settings yield the same policy, they are only saved and no reconnect
        // happens.
        val similarTraffic = value.policy() == routing.policy()
        check(TvRoutingSettings.save(app, value)) { "VPN_ROUTING_SAVE_FAILED" }
        routing = value
        val current = vpn.state.value
        rememberTarget()
        if (!similarTraffic && current.phase == "CONNECTED") {
            // Snapshots are taken now, so the reconnect reuses the live server and protocol even
            // if settings change while it disconnects; the server falls back to the selection.
            val code = current.server ?: selected
            val session = token
            val kind = current.protocol ?: protocol
            val filter = adguard
            // Reconnect so the changed routing policy takes effect.
            scope.launch {
                vpn.disconnect().join()
                // Reconnects only if the same session is still stored and the tunnel actually
                // reached DISCONNECTED, so a new login or another connect meanwhile skips it.
                if (code != null && token == session && vpn.state.value.phase == "DISCONNECTED") {
                    vpn.connect(
                        sessionToken = session,
                        selectedServerCode = code,
                        protocol = kind,
                        attachAdGuard = filter,
                        policy = value.policy(),
                    )
                }
            }
        }
        notice.value = if (!similarTraffic && current.phase == "CONNECTED") {
            "Применяю распределение трафика…"
        } else {
            "Туннелирование сохранено"
        }
        return true
    }

    /**
     * When catalog.read returns null, the cached registry is used, keeping the first entry for
     * each code. A missing or stale selection moves to the first server, or to null when the list
     * is empty.
     */
    fun readCache() {
        mutableServers.value = catalog.read(token) ?: VpnCachedRegistry.read(app, token).distinctBy { it.code }
        if (selected == null || servers.value.none { it.code == selected }) {
            selected = servers.value.firstOrNull()?.code
        }
        rememberTarget()
    }

    suspend fun login(name: String, password: String) {
        // A missing device id, a false "ok" or a blank token throw IllegalStateException, and
        // errorText knows their messages. The name is trimmed but the password is not, and the
        // device label is cut to 120 characters.
        val deviceId = DeviceIdentity.read(app) ?: error("DEVICE_ID_UNAVAILABLE")
        val response = VpnControlClient().login(
            name.trim(),
            password,
            deviceId,
            "${Build.MANUFACTURER} ${Build.MODEL}".take(120),
            "TV",
        )
        check(response.optBoolean("ok")) { "LOGIN_FAILED" }
        val accepted = response.getString("session_token")
        check(accepted.isNotBlank()) { "SESSION_REQUIRED" }
        // Waits for the old refresh, including its finally block, before the token changes, so its
        // readCache still runs under the old session.
        syncJob?.cancelAndJoin()
        VpnFastConnect.clear(app)
        prefs.edit().putString("session_token", accepted)
            .putString("login", response.getJSONObject("account").optString("login", name)).apply()
        VpnFastConnect.epoch.bind(accepted)
        readCache()
        notice.value = "Вход выполнен"
        refreshServers()
    }

    fun refreshServers() {
        if (syncJob?.isActive == true) return
        val session = token
        if (session.isBlank()) return
        VpnFastConnect.epoch.bind(session)
        // Results are discarded by isCurrent if a later bind or deny changes this version during
        // the request.
        val authorization = VpnFastConnect.epoch.authorizationVersion
        syncJob = scope.launch {
            syncing.value = true
            notice.value = "Обновляю список серверов…"
            try {
                val response = VpnControlClient().bootstrap(session)
                if (!isCurrent(session, authorization)) return@launch
                if (VpnSyncDecision.denied(response)) {
                    catalog.replace(session, emptyList())
                    VpnFastConnect.deny(app, response.reason ?: "VPN_NOT_ALLOWED")
                    notice.value = errorText(response.reason)
                    return@launch
                }
                // A keyAction other than "SYNC" throws here and is reported by the generic handler
                // as a network failure.
                check(response.keyAction == "SYNC")
                catalog.replace(session, response.servers)
                VpnCachedRegistry.retain(app, session, response.servers.map { it.code }.toSet())
                notice.value = if (response.servers.isEmpty()) "Нет доступных серверов" else ""
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!isCurrent(session, authorization)) return@launch
                if (VpnSyncDecision.denied(error)) {
                    catalog.replace(session, emptyList())
                    VpnFastConnect.deny(app, (error as VpnControlClient.ApiException).detail)
                }
                // An API error shows its mapped code. Any other failure says the saved list is
                // shown when servers remain, otherwise it asks for a retry.
                notice.value = when {
                    error is VpnControlClient.ApiException -> errorText(error.detail)
                    servers.value.isNotEmpty() -> "Нет связи с Фридмиком. Показан сохранённый список."
                    else -> "Не удалось получить серверы. Повторите обновление."
                }
            } finally {
                // Rereads the replaced catalog only while the same session is stored, so a logout
                // or new login is not overwritten with this session's list.
                if (token == session) readCache()
                syncing.value = false
            }
        }
    }

    /**
     * A refresh counts only when the stored token, the epoch session and the authorization version
     * all still match its start.
     */
    private fun isCurrent(session: String, authorization: Long): Boolean =
        token == session &&
            VpnFastConnect.epoch.session == session &&
            VpnFastConnect.epoch.authorizationVersion == authorization

    companion object {
        /**
         * Maps server and local error codes to Russian UI text; null and unknown codes share the
         * generic network message.
         */
        fun errorText(code: String?): String = when (code) {
            "INVALID_CREDENTIALS" -> "Проверьте логин и пароль."
            "ACCOUNT_PENDING" -> "Аккаунт ожидает подтверждения."
            "ACCOUNT_BLOCKED" -> "Доступ к VPN ограничен."
            "DEVICE_LIMIT_REACHED" -> "Достигнут лимит устройств аккаунта."
            "DEVICE_BLOCKED", "DEVICE_REVOKED" -> "Доступ этого устройства отозван."
            "LOGIN_RETRY_LATER" -> "Слишком много попыток. Попробуйте позже."
            "DEVICE_ID_UNAVAILABLE" -> "Приставка не предоставила идентификатор Android."
            "SESSION_REQUIRED" -> "Войдите в аккаунт повторно."
            "SESSION_INVALID" -> "Войдите в аккаунт повторно."
            "SESSION_REVOKED" -> "Войдите в аккаунт повторно."
            "VPN_NOT_ALLOWED" -> "Доступ к VPN ограничен."
            "VPN_ACCESS_SUSPENDED" -> "Доступ к VPN ограничен."
            "PRIMARY_DEVICE_NOT_ACTIVATED" -> "Аккаунт ожидает подтверждения."
            "DEVICE_APPROVAL_PENDING" -> "Подтвердите телевизор в аккаунте, затем повторите вход."
            "VPN_SELECTED_APPS_EMPTY" -> "Выберите хотя бы одно установленное приложение для VPN."
            "VPN_ROUTING_POLICY_INVALID" -> "Откройте туннелирование и заново выберите режим."
            "VPN_ROUTING_SAVE_FAILED" -> "Не удалось сохранить туннелирование. Повторите попытку."
            "VPN_STATE_UNAVAILABLE" -> "Не удалось получить состояние VPN. Нажмите подключение, чтобы повторить."
            "VPN_PERMISSION_REQUIRED" -> "Разрешите VPN в системном окне."
            null -> "Не удалось выполнить действие. Проверьте сеть и повторите."
            else -> "Не удалось выполнить действие. Проверьте сеть и повторите."
        }
    }
}

package com.elledor.tv

import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.elledor.app.vpn.VpnControlClient
import com.elledor.stubs.ControlServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControlApiTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var data: File
    private lateinit var server: ControlServer
    private val app: Application = RuntimeEnvironment.getApplication()
    private val codes = listOf("nl-1", "de-1", "fi-1")

    @Before fun start() {
        data = folder.newFolder("data")
        File("stubs/data").copyRecursively(data)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "tv-1")
        startServer()
    }

    @After fun stop() = server.stop()

    private fun startServer(delayMs: Long = 0) {
        if (::server.isInitialized) server.stop()
        server = ControlServer(dataDir = data, delayMs = delayMs).apply { start() }
        System.setProperty("elledor.control.url", server.url)
    }

    /** Runs the main looper (TvRuntime's dispatcher) while the HTTP calls finish on Dispatchers.IO. */
    private fun until(condition: () -> Boolean) {
        repeat(1500) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(10) }
        fail("timed out")
    }

    /** Signs in as the app does (a coroutine on the main thread) and waits for the sync it starts. */
    private fun signIn(runtime: TvRuntime, password: String = "demo-pass"): Throwable? {
        var outcome: Result<Unit>? = null
        CoroutineScope(Dispatchers.Main).launch { outcome = runCatching { runtime.login("demo", password) } }
        until { outcome != null && !runtime.syncing.value }
        return outcome!!.exceptionOrNull()
    }

    private fun refresh(runtime: TvRuntime) {
        runtime.refreshServers()
        until { !runtime.syncing.value }
    }

    @Test fun signInLoadsServersForThatSessionOnly() {
        val runtime = TvRuntime(app)
        assertNull(signIn(runtime))
        assertEquals(codes, runtime.servers.value.map { it.code })
        assertEquals("demo", runtime.login)
        assertEquals(runtime.servers.value, TvServerCatalog(app).read(runtime.token))
        assertNull(TvServerCatalog(app).read("another-session"))
    }

    @Test fun denialsEmptyTheStoredList() {
        val runtime = TvRuntime(app)
        assertNull(signIn(runtime))
        startServer() // a new server knows no session
        refresh(runtime)
        assertEquals(emptyList<VpnControlClient.Server>(), runtime.servers.value)
        assertEquals("Войдите в аккаунт повторно.", runtime.notice.value)

        assertNull(signIn(runtime))
        assertEquals(codes, runtime.servers.value.map { it.code })
        val accounts = File(data, "accounts.json")
        accounts.writeText(accounts.readText().replace("\"ACTIVE\"", "\"BLOCKED\""))
        refresh(runtime)
        assertEquals(emptyList<VpnControlClient.Server>(), runtime.servers.value)
        assertEquals("Доступ к VPN ограничен.", runtime.notice.value)
    }

    @Test fun unreachableServerKeepsStoredList() {
        val runtime = TvRuntime(app)
        assertNull(signIn(runtime))
        server.stop()
        refresh(runtime)
        assertEquals(codes, runtime.servers.value.map { it.code })
        assertEquals("Нет связи с Фридмиком. Показан сохранённый список.", runtime.notice.value)
    }

    @Test fun answerAfterAnotherLoginIsDropped() {
        startServer(delayMs = 300) // first's bootstrap answer is still on its way when the second login lands
        val first = TvRuntime(app)
        val second = TvRuntime(app)
        assertNull(signIn(first))
        val session = first.token
        first.refreshServers()
        runBlocking { second.login("demo", "demo-pass") }
        until { !first.syncing.value && !second.syncing.value }
        assertEquals("Обновляю список серверов…", first.notice.value)
        assertNull(TvServerCatalog(app).read(session))
        assertEquals(codes, TvServerCatalog(app).read(second.token)?.map { it.code })
    }
}

package com.elledor.app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.elledor.app.autoconnect.AutoConnectBootService
import com.elledor.app.autoconnect.AutoConnectStore
import com.elledor.app.autoconnect.BootCompletedReceiver
import com.elledor.stubs.ShadowTunBuilder
import com.elledor.tv.TvApplication
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class VpnSessionTest {
    private val app = RuntimeEnvironment.getApplication() as TvApplication
    private val loopback = InetAddress.getByName("127.0.0.1")

    /** Runs the services started so far, as the host would. */
    @Suppress("UNCHECKED_CAST")
    private fun drive() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun until(done: () -> Boolean) {
        repeat(60) {
            drive()
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun saveTarget(endpoint: String, protocol: String = "AWG") = VpnNotificationStore.save(
        app,
        VpnNotificationStore.Target(VpnControlClient.Server("nl1", "Амстердам", "NL", "127.0.0.1", endpoint), protocol, false, false, emptySet(), emptySet()),
        VpnConnectionLifecycle.generation,
    )

    @Test
    fun connectCarriesTrafficAndCountsItThenDisconnects() {
        val echo = DatagramSocket(0, loopback)
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            while (runCatching { echo.receive(packet) }.isSuccess) echo.send(packet)
        }
        saveTarget("127.0.0.1:${echo.localPort}")
        val runtime = app.runtime
        val vpn = runtime.vpn
        val watch = CoroutineScope(Dispatchers.Main).apply { launch { runtime.telemetry.observeScreen() } }
        for (protocol in listOf("AWG", "XRAY")) {
            val phases = mutableListOf<String>()
            vpn.connect("tok", "nl1", protocol, false, VpnRoutingPolicy())
            phases += vpn.state.value.phase
            drive()
            phases += vpn.state.value.phase
            // The apps' packet goes through the engine to the endpoint and back into the TUN.
            val peer = ShadowTunBuilder.lastPeer!!
            peer.write(ByteBuffer.wrap(ByteArray(700) { it.toByte() }))
            peer.socket().soTimeout = 5_000
            val back = DatagramPacket(ByteArray(2048), 2048).also { peer.socket().receive(it) }
            assertEquals(700, back.length)
            until { runtime.telemetry.snapshot.value.session == "700 Б" }
            assertEquals(protocol, vpn.state.value.protocol)
            assertEquals("nl1", VpnCachedRegistry.server(app, "tok", "nl1", protocol)?.code)
            val down = vpn.disconnect()
            phases += vpn.state.value.phase
            drive()
            phases += vpn.state.value.phase
            assertTrue(down.isCompleted)
            assertEquals(listOf("CONNECTING", "CONNECTED", "DISCONNECTING", "DISCONNECTED"), phases)
        }
        watch.cancel()
        echo.close()
    }

    @Test
    fun badPoliciesAreRefusedBeforeAnyConnect() {
        saveTarget("127.0.0.1:9")
        val vpn = VpnSessionController(app)
        val empty = assertThrows(IllegalArgumentException::class.java) {
            vpn.connect("tok", "nl1", "AWG", false, VpnRoutingPolicy(selectedOnly = true))
        }
        assertEquals("VPN_SELECTED_APPS_EMPTY", empty.message)
        val mixed = assertThrows(IllegalArgumentException::class.java) {
            VpnRoutingPolicy(true, setOf("a.b"), setOf("c.d")).validate()
        }
        assertEquals("VPN_ROUTING_POLICY_INVALID", mixed.message)
        assertEquals("DISCONNECTED", vpn.state.value.phase)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun pingGivesMsOnlyWhenThePortAnswers() {
        val open = ServerSocket(0, 1, loopback)
        val closed = ServerSocket(0, 1, loopback).run { close(); localPort }
        for ((id, port) in listOf("up" to open.localPort, "down" to closed)) {
            app.startService(
                Intent(app, FreedomVpnService::class.java).setAction("com.elledor.app.PING")
                    .putExtra("request_id", id).putExtra("host", "127.0.0.1").putExtra("port", port).putExtra("timeout_ms", 1_000),
            )
        }
        val replies = { shadowOf(app).broadcastIntents.filter { it.action == "com.elledor.app.PING_RESULT" }.associateBy { it.getStringExtra("request_id") } }
        until { replies().size == 2 }
        assertTrue(replies().getValue("up").getLongExtra("ms", -1) >= 0)
        assertTrue(!replies().getValue("down").hasExtra("ms"))
        open.close()
    }

    @Test
    fun bootConnectsTheFavouriteOrPostsItsFallback() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        AutoConnectStore.setAutoStartEnabled(app, true)
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        AutoConnectStore.setAutoStartEnabled(app, false)
        val late = Robolectric.buildService(AutoConnectBootService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertTrue(shadowOf(late).lastForegroundNotificationId != 0 && shadowOf(late).isStoppedBySelf)
        AutoConnectStore.setAutoStartEnabled(app, true)
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        until { notifications.allNotifications.isNotEmpty() }
        assertEquals(
            "Нет сохранённых данных подключения — откройте приложение",
            notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
        )
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()

        ShadowVpnService.setPrepareResult(null)
        saveTarget("127.0.0.1:9")
        AutoConnectStore.setFavoriteServer(app, "nl1")
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val vpn = VpnSessionController(app)
        until { vpn.state.value.phase == "CONNECTED" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("nl1", vpn.state.value.server)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}

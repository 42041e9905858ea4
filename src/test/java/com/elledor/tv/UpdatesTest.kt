package com.elledor.tv

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import com.elledor.app.update.RemoteVersion
import com.elledor.app.vpn.VpnNotificationController
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * update.apk: `aapt package` of com.elledor.tv (versionCode 8, "1.0.3"), signed by apksigner with
 * updates.p12's "apk" key; its "tls" key (CN and SAN 127.0.0.1) serves the HTTPS stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = javaClass.getResource("/updates/update.apk")!!.readBytes()
    private val pass = "testpass".toCharArray()
    /**
     * Holds the "tls" key and certificate for the server and the "apk" certificate, which serves
     * as both the apk's signer and the expected installed signer.
     */
    private val keys = KeyStore.getInstance("PKCS12").apply {
        UpdatesTest::class.java.getResourceAsStream("/updates/updates.p12").use { load(it, pass) }
    }
    /**
     * Coroutines here run only when the main looper is idled, which is why every wait goes through
     * settle(); the SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var server: HttpsServer
    private lateinit var manifest: JSONObject

    @Before
    fun start() {
        // A fresh store holding only the tls key plus its certificate as a trust entry, so the
        // same SSLContext presents that certificate as server and accepts it as client.
        val tls = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("tls", keys.getKey("tls", pass), pass, keys.getCertificateChain("tls"))
            setCertificateEntry("ca", keys.getCertificate("tls"))
        }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(tls, pass) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(tls) }.trustManagers, null)
        // Process-wide, so every HttpsURLConnection that TvUpdates opens in this JVM accepts the
        // local server; it must be set before any check runs.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // Port 0 lets the system choose a free port, which is read back from server.address for
        // the base URL.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        // Any .apk outside releases/ is served, so the immutable apkUrl fails over to the mirror.
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when {
                // The manifest field is read per request, so a test that reassigns or mutates it
                // changes what the next check downloads.
                path == "/Smart-TV/version.json" -> manifest.toString().toByteArray()
                path.endsWith(".apk") && "/releases/" !in path -> apk
                else -> null
            }
            // A length of -1 tells HttpServer that no body follows, which is used for the 404
            // case.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        val base = "https://127.0.0.1:${server.address.port}"
        System.setProperty("elledor.update.url", base)
        // Lowercase hex, two characters per byte, so 64 characters for the 32-byte digest;
        // sizeBytes below is likewise the exact apk length.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        manifest = JSONObject().put("versionName", "1.0.3").put("versionCode", 8).put("sha256", sha)
            .put("sizeBytes", apk.size).put("apkUrl", "$base/Smart-TV/releases/8-$sha/VPN_FREEDOM_TV_RELEASE.apk")
            .put("mirrors", JSONArray().put("$base/Smart-TV/VPN_FREEDOM_TV_RELEASE.apk"))
    }

    @After
    fun stop() {
        // The scope is cancelled before the server stops, so no coroutine is left talking to a
        // closed port.
        scope.cancel()
        server.stop(0)
        System.clearProperty("elledor.update.url")
    }

    /**
     * Polls for up to 10 s. Each round runs whatever is queued on the main looper, then sleeps 5
     * ms so that background I/O can advance; when time runs out, check throws
     * IllegalStateException("timed out").
     */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Each call builds a new instance over the same application; the snooze and restart checks use
     * this to see what an earlier instance left behind.
     */
    private fun tvUpdates() = TvUpdates(app, scope, { false })

    private fun recheck(updates: TvUpdates, manual: Boolean = true) {
        // Waits only for this coroutine to finish, not for any work it may start on other jobs.
        val job = scope.launch { updates.checkVersion(force = true, manual = manual) }
        settle { job.isCompleted }
    }

    /**
     * Builds the Signature from the DER encoding of the certificate under that alias.
     */
    private fun signature(alias: String) = Signature(keys.getCertificate(alias).encoded)

    /**
     * Replaces the signer that the package manager reports for the installed app; passing "tls"
     * makes it differ from the apk's "apk" signer.
     */
    private fun installedSigner(alias: String) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(signature(alias))
    }

    /** The host's answer for the downloaded file: the real apk's parse plus its signer. */
    private fun archive(updates: TvUpdates, packageName: String = app.packageName, versionName: String = "1.0.3") {
        // getPackageArchiveInfo needs a path, so the bytes go through a temp file that is deleted
        // once parsed.
        val parsed = File.createTempFile("update", ".apk").apply { writeBytes(apk) }
        val info: PackageInfo = app.packageManager.getPackageArchiveInfo(parsed.path, 0)!!
        parsed.delete()
        // Guards the rest of the test: the parsed apk must really be versionCode 8, "1.0.3".
        assertEquals(8 to "1.0.3", info.versionCode to info.versionName)
        info.packageName = packageName
        info.versionName = versionName
        info.signatures = arrayOf(signature("apk"))
        // Registered under updates.file's path, so this is the answer for the downloaded file
        // rather than for the temp copy.
        shadowOf(app.packageManager).setPackageArchiveInfo(updates.file.absolutePath, info)
    }

    private fun download(updates: TvUpdates, remote: RemoteVersion): List<Int> {
        val seen = CopyOnWriteArrayList<Int>()
        // The Unconfined collector records each progress value as it is emitted; the copy-on-write
        // list allows appends while the test thread later reads it.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { updates.state.collect { seen += it.progress } }
        updates.download(remote)
        settle { !updates.state.value.downloading }
        watch.cancel()
        return seen
    }

    @Test
    fun newerVersionIsOfferedOnceAndSnoozed() {
        val updates = tvUpdates()
        updates.foreground()
        settle { updates.state.value.remote != null }
        val remote = updates.state.value.remote!!
        assertEquals(8 to "1.0.3", remote.versionCode to remote.versionName)
        assertTrue(updates.shouldOffer(remote))
        updates.offered(remote)
        assertFalse(updates.shouldOffer(remote))
        updates.later(remote)
        assertFalse(tvUpdates().shouldOffer(remote))
        assertTrue(tvUpdates().shouldOffer(remote.copy(versionCode = 9)))
    }

    @Test
    fun currentVersionAndBadManifests() {
        val updates = tvUpdates()
        // A versionCode of 7 must leave remote null and produce just the up-to-date message.
        manifest.put("versionCode", 7)
        recheck(updates)
        assertEquals(TvUpdates.State(message = "Установлена актуальная версия"), updates.state.value)
        val good = manifest.toString()
        // Each entry restores versionCode 8, because the snapshot holds 7, and then breaks one
        // rule: plain http apkUrl, a 3-character sha256, zero sizeBytes, or no sha256.
        val bad = listOf<JSONObject.() -> Unit>(
            { put("versionCode", 8).put("apkUrl", getString("apkUrl").replace("https:", "http:")) },
            { put("versionCode", 8).put("sha256", "abc") },
            { put("versionCode", 8).put("sizeBytes", 0) },
            { put("versionCode", 8).remove("sha256") },
        )
        for (mend in bad) {
            // Rebuilt from the snapshot every time, so the breakages never stack.
            manifest = JSONObject(good).apply(mend)
            recheck(updates)
            assertNull(updates.state.value.remote)
            assertEquals("Не удалось проверить обновления. Попробуйте позже.", updates.state.value.message)
        }
    }

    @Test
    fun downloadIsReadyOnlyWhenEveryCheckPassesAndSurvivesRestart() {
        val updates = tvUpdates()
        recheck(updates, manual = false)
        val remote = updates.state.value.remote!!
        // Each case introduces a single fault: size off by one, a wrong 64-character hash, a
        // mirror outside Smart-TV, another package, another versionName, or a "tls" installed
        // signer.
        val cases = listOf<() -> RemoteVersion>(
            { remote.copy(sizeBytes = remote.sizeBytes + 1) },
            { remote.copy(sha256 = "0".repeat(64)) },
            { remote.copy(mirrors = listOf(remote.mirrors.last().replace("Smart-TV", "Other"))) },
            { archive(updates, packageName = "com.other.tv"); remote },
            { archive(updates, versionName = "1.0.9"); remote },
            { installedSigner("tls"); remote },
        )
        for (setUp in cases) {
            // Reset before every case, because the last three cases leave altered archive or
            // signer answers behind.
            archive(updates)
            installedSigner("apk")
            val case = setUp()
            download(updates, case)
            val failed = "Не удалось скачать или проверить обновление. Повторите загрузку."
            assertEquals(TvUpdates.State(remote = case, message = failed), updates.state.value)
        }
        archive(updates)
        installedSigner("apk")
        // Only the unaltered remote reaches progress 100 and a ready state with no message.
        assertTrue(download(updates, remote).contains(100))
        assertEquals(TvUpdates.State(remote = remote, ready = true), updates.state.value)
        var valid = false
        // valid stays false if validateUpdateReady throws, since the assignment after it never
        // runs.
        val job = scope.launch { validateUpdateReady(updates); valid = true }
        settle { job.isCompleted }
        assertTrue(valid)

        // A restart restores the ready update and drops a tampered file.
        val restarted = tvUpdates()
        settle { restarted.state.value.ready }
        assertEquals(remote.sha256, restarted.state.value.remote!!.sha256)
        // A single extra byte changes both the size and the hash of the file that the next
        // instance finds.
        updates.file.appendBytes(byteArrayOf(0))
        tvUpdates()
        settle { !updates.file.exists() }
    }

    @Test
    fun activityOffersDownloadsAndInstallsOnlyOnceTheVpnIsDown() {
        // The activity's own runtime.updates starts a check when the activity is set up.
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val updates = activity.runtime.updates
        archive(updates)
        installedSigner("apk")
        // Waits until the newest dialog has the given title, then presses its positive button.
        fun accept(title: String) {
            settle { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title == title }
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        accept("Доступна версия 1.0.3")
        accept("Обновление 1.0.3 готово")
        // A tunnel whose stop is never confirmed: no install.
        VpnNotificationController.state(app, "CONNECTED", null, "nl-1")
        settle { activity.feedback.text == "Отключаю VPN перед установкой…" }
        // Moves the looper clock past 31 s, so a pending delayed wait on the tunnel stop expires
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        settle { activity.feedback.text == "Не удалось установить обновление. Повторите попытку." }
        assertNull(shadowOf(app).nextStartedActivity)

        // After the tunnel is down, showUpdateState brings the ready dialog back.
        VpnNotificationController.state(app, "DISCONNECTED", null, null)
        activity.showUpdateState(updates.state.value)
        accept("Обновление 1.0.3 готово")
        settle { updates.installing }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer receives a content URI under the com.elledor.tv.files authority, not a
        // file path.
        assertEquals("content://com.elledor.tv.files/updates/VPN_FREEDOM_TV_RELEASE.apk", installer.data.toString())
    }
}

package com.elledor.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.elledor.app.autoconnect.AutoConnectStore
import com.elledor.app.vpn.VpnNotificationStore
import com.elledor.stubs.ControlServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class TvActivityTest {
    private var server = ControlServer()
    private val app get() = RuntimeEnvironment.getApplication() as TvApplication

    @Before fun setUp() {
        server.start()
        System.setProperty("elledor.control.url", server.url)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "tv-1")
    }

    @After fun tearDown() = server.stop()

    private fun launch() = Robolectric.buildActivity(TvActivity::class.java).setup().get()

    private fun waitFor(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not reached")
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun signedIn(): TvActivity {
        val activity = launch()
        signIn(activity, "demo-pass")
        waitFor { activity.runtime.servers.value.size == 3 && !activity.runtime.syncing.value }
        return activity
    }

    private fun signIn(activity: TvActivity, password: String): AlertDialog {
        activity.connectButton.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val form = shadowOf(dialog).view as ViewGroup
        (form.getChildAt(0) as EditText).setText("demo")
        (form.getChildAt(1) as EditText).setText(password)
        (form.getChildAt(3) as Button).performClick()
        return dialog
    }

    @Test fun dashboardShowsOnStart() {
        val activity = launch()
        val shown = texts(activity.screen)
        assertTrue(shown.containsAll(listOf("Серверы", "VPN отключён", "Войти в аккаунт", "↓  —", "↑  —")))
        assertTrue(shown.any { Regex("\\d\\d:\\d\\d").matches(it) })
        assertTrue(shown.any { it.contains(Regex("[а-я]+, \\d+ [а-я]+ \\d{4}")) })
    }

    @Test fun signInLoadsServersAndWrongPasswordKeepsIt() {
        val activity = launch()
        val refused = signIn(activity, "wrong")
        val form = shadowOf(refused).view as ViewGroup
        waitFor { (form.getChildAt(2) as TextView).text == "Проверьте логин и пароль." }
        assertEquals("wrong", (form.getChildAt(1) as EditText).text.toString())
        assertTrue(form.getChildAt(3).isEnabled)
        refused.dismiss()

        val dialog = signIn(activity, "demo-pass")
        waitFor { activity.runtime.servers.value.size == 3 && !activity.runtime.syncing.value }
        assertTrue(!dialog.isShowing && activity.runtime.token.isNotBlank())
        assertTrue(texts(activity.screen).contains("Получить серверы"))
        activity.screen.serverHeading.performClick()
        assertTrue(activity.runtime.syncing.value)
        assertEquals("Обновляю список серверов…", activity.feedback.text.toString())
    }

    @Test fun rowClickSelectsAndRefusedConsentShowsItsText() {
        val activity = signedIn()
        waitFor { activity.runtime.flags.images.value.keys == setOf("nl-1", "de-1", "fi-1") }
        val rows = (views(activity.screen).filterIsInstance<ScrollView>().single().getChildAt(0) as ViewGroup)
        rows.getChildAt(1).performClick()
        assertEquals("de-1", activity.runtime.selected)
        assertEquals("de-1", AutoConnectStore.getFavoriteServer(app))
        assertEquals("de-1", VpnNotificationStore.load(app)?.server?.code)

        activity.connectButton.performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Разрешите VPN в системном окне.", activity.feedback.text.toString())
        activity.connectButton.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("", activity.feedback.text.toString())
    }

    @Test fun refusedSessionSignsInAgainFromTheDashboard() {
        val activity = signedIn()
        server.stop()
        server = ControlServer(server.url.substringAfterLast(':').toInt()).apply { start() }
        activity.screen.serverHeading.performClick()
        waitFor { !activity.runtime.syncing.value && activity.runtime.servers.value.isEmpty() }
        assertEquals("Войдите в аккаунт повторно.", activity.feedback.text.toString())
        views(activity.screen).filterIsInstance<TextView>().single { it.text == "Войти в аккаунт" }.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Вход в аккаунт", shadowOf(dialog).title.toString())
        dialog.dismiss()
        assertTrue(signIn(activity, "demo-pass") !== dialog)
        waitFor { activity.runtime.servers.value.size == 3 && !activity.runtime.syncing.value }
    }

    @Test fun powerWithAutoServerConnectsTheLowestPing() {
        val activity = signedIn()
        ShadowVpnService.setPrepareResult(null)
        activity.runtime.autoServer = true
        activity.telemetry.pings.value = mapOf("nl-1" to 90L, "de-1" to null, "fi-1" to 20L)
        activity.connectButton.performClick()
        assertEquals("fi-1", activity.runtime.selected)
        assertEquals("CONNECTING", activity.runtime.vpn.state.value.phase)
        assertEquals("fi-1", VpnNotificationStore.load(app)?.server?.code)
    }

    @Test fun settingsChangeWhatTheyName() {
        val activity = launch()
        fun choose(item: Int) {
            activity.screen.settings.performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        }
        choose(0); choose(1); choose(2); choose(4)
        assertEquals("XRAY", activity.runtime.protocol)
        assertTrue(activity.runtime.adguard && activity.runtime.autoServer && AutoConnectStore.isAutoStartEnabled(app))
        choose(3)
        assertEquals(TvTunnelingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun tunnelingMovesAnAppSavesAndRefusesAnEmptyChoice() {
        val tvApp = ComponentName("com.example.films", "com.example.films.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(tvApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(tvApp, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        })
        val screen = Robolectric.buildActivity(TvTunnelingActivity::class.java).setup().get()
        val all = views(screen.window.decorView)
        val (vpnList, directList) = all.filterIsInstance<ListView>()
        val done = all.filterIsInstance<Button>().single { it.text == "Готово" }
        all.filterIsInstance<Spinner>().single().setSelection(TvRoutingSettings.Mode.SELECTED.ordinal)
        waitFor { directList.adapter.count == 1 }
        done.performClick()
        waitFor { texts(screen.window.decorView).contains("Выберите хотя бы одно установленное приложение для VPN.") }

        directList.performItemClick(null, 0, 0)
        assertEquals(1, vpnList.adapter.count)
        done.performClick()
        waitFor { screen.isFinishing }
        assertEquals(setOf("com.example.films"), TvRoutingSettings.read(app).vpnApps)
    }
}

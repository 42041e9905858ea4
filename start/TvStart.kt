// The app's start here: TvApplication and TvActivity launched in Robolectric (the Android host) against the
// control-server stand-in, signed in with its demo account; leaves a screenshot of the dashboard.
// Run: mvn -q test -Dtest=TvStart -Dsurefire.failIfNoSpecifiedTests=false
package com.elledor.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.elledor.stubs.ControlServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Native graphics mode lets draw() produce real pixels. The qualifiers fix a 960×540 dp landscape
 * screen at xhdpi (2×), so the screenshot is 1920×1080 px.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class TvStart {
    @Test fun start() {
        val server = ControlServer().apply { start() }
        // Set before the activity is built.
        System.setProperty("elledor.control.url", server.url)
        val app = RuntimeEnvironment.getApplication()
        // Gives the device a fixed ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "tv-start")
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        activity.connectButton.performClick()
        // The fields are taken by child index: 0 is the login, 1 the password and 3 the submit
        // button.
        val form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup
        (form.getChildAt(0) as EditText).setText("demo")
        (form.getChildAt(1) as EditText).setText("demo-pass")
        (form.getChildAt(3) as Button).performClick()
        // Polls up to 300 times at 20 ms intervals, running queued main-looper work on each round,
        // until both servers and images are non-empty.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.runtime.servers.value.isNotEmpty() && activity.runtime.flags.images.value.isNotEmpty()) return@repeat
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        // The bitmap is sized to the laid-out decor view, so the whole window is captured.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // Resolved against the working directory, which with mvn is the project root.
        val file = File("target/tv-dashboard.png").absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Servers from ${server.url}: ${activity.runtime.servers.value.joinToString { it.name }}")
        println("Dashboard screenshot: $file")
        server.stop()
    }
}

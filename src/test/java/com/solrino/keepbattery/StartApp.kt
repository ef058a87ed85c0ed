/*
 * A screenshot run rather than an assertion test. It starts MainActivity on a fixed 360×640 dp
 * xhdpi screen with native graphics, then walks the splash, Home, the permission dialog, every tab
 * and each mode dialog, writing each to a numbered PNG.
 */
package com.solrino.keepbattery

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app as its host would: `mvn -B test -Dtest=StartApp`. It prints each screen's name
 * and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    private val dir = File("target/screens").apply { mkdirs() }
    /**
     * Prefix of each file name, so the files sort in the order the screens were shown.
     */
    private var count = 0

    @Test
    fun start() {
        givePhoneState()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show("Splash", activity.window.decorView)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        show("Home", activity.window.decorView)
        // Drawn only when a dialog was shown; getLatestDialog returns null otherwise.
        ShadowDialog.getLatestDialog()?.let { show("Permission dialog", it.window!!.decorView) }
        val navView = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        for (item in listOf(R.id.apps_navView, R.id.charging_navView, R.id.modes_navView, R.id.more_navView, R.id.navigation_home)) {
            activity.openTab(item)
            // Resends the battery broadcast after each tab opens, so the screen just opened
            // receives it as it would on a phone.
            sendBattery()
            settle()
            show(navView.menu.findItem(item).title.toString(), activity.window.decorView)
            // Mode dialogs open from rows on the Modes screen, so they are drawn only while that
            // tab is current.
            if (item == R.id.modes_navView) showModeDialogs(activity)
        }
    }

    /** Opens each mode's dialog from its row, then cancels it. */
    private fun showModeDialogs(activity: MainActivity) {
        for (row in listOf(R.id.icd_saving, R.id.icd_sleeping, R.id.icd_custom)) {
            activity.findViewById<View>(row).performClick()
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog()
            show(dialog.findViewById<TextView>(R.id.tv_title_dialog).text.toString() + " dialog", dialog.window!!.decorView)
            dialog.findViewById<Button>(R.id.btn_cancel).performClick()
            ShadowLooper.idleMainLooper()
        }
    }

    /** Lets the apps' background task and the ring's animation finish. */
    private fun settle() {
        // 20 rounds of 100 ms fake time plus 20 ms real sleep give about 2 s of fake time and 0.4
        // s of real time. This lets work on other threads post back to the main looper.
        repeat(20) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private fun show(name: String, view: View) {
        // Draws the view at its laid-out size; createBitmap throws if the width or height is zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Example: the third screen, named Permission dialog, becomes 2-permission-dialog.png.
        val file = File(dir, "${count++}-${name.replace(' ', '-').lowercase()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $name -> $file")
    }
}

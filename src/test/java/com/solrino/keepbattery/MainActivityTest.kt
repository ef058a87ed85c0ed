/*
 * Robolectric tests of the main screen's start-up and tab switching. Each test starts from
 * givePhoneState, then drives MainActivity through its ActivityController and the main looper's
 * fake clock. The tests cover the 3 s splash, the permission dialog and the two settings screens
 * it opens in turn, a recreate during the splash, and every bottom-navigation item.
 */
package com.solrino.keepbattery

import android.app.AppOpsManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solrino.keepbattery.ui.app_optimize.CloseAppsFragment
import com.solrino.keepbattery.ui.charging.ChargingFragment
import com.solrino.keepbattery.ui.home.HomeFragment
import com.solrino.keepbattery.ui.modes.ModeFragment
import com.solrino.keepbattery.ui.more.MoreFragment
import com.solrino.keepbattery.ui.splash.SplashFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = givePhoneState()

    @Test
    fun startShowsSplashThenHomeAndAsksForBothGrants() {
        // Write settings is denied and notification policy is never granted here, so the test
        // expects both grant screens.
        denyWriteSettings()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val navView = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is SplashFragment)
        assertEquals(View.GONE, navView.visibility)

        // Advances the fake clock past the splash delay, running the task that swaps in Home and
        // shows the dialog.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
        assertEquals(View.VISIBLE, navView.visibility)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.permission_message), dialog.findViewById<TextView>(R.id.tv_text).text.toString())

        // Accepting opens the notification-policy screen first. Each pause/resume pair acts as the
        // user returning from a settings screen: the first return leads to the write-settings
        // screen, and the second starts nothing more.
        dialog.findViewById<TextView>(R.id.tv_aceptar).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        controller.pause().resume()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        controller.pause().resume()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun rotatingDuringSplashLeavesNoDelayedTaskOnTheOldActivity() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Recreates 1 s into the splash. Three seconds later the new activity must show Home, and
        // exactly one dialog may have been shown, so the old activity's delayed task must not fire
        // as well.
        controller.recreate()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun eachNavigationItemShowsItsScreen() {
        val activity = startMainActivity()
        // openTab idles 1 s per tab, so each fragment transaction commits before the container is
        // read.
        assertTrue(activity.openTab(R.id.apps_navView) is CloseAppsFragment)
        assertTrue(activity.openTab(R.id.charging_navView) is ChargingFragment)
        assertTrue(activity.openTab(R.id.modes_navView) is ModeFragment)
        assertTrue(activity.openTab(R.id.more_navView) is MoreFragment)
        assertTrue(activity.openTab(R.id.navigation_home) is HomeFragment)
    }

    @Test
    fun moreTabShowsMoreScreen() {
        val fragment = startMainActivity().openTab(R.id.more_navView)
        assertTrue(fragment is MoreFragment)
        // isShown is true only if the view and every ancestor are visible and attached, so this
        // also catches a hidden container.
        assertTrue(fragment.view!!.isShown)
    }
}

package com.solrino.keepbattery

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Process
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solrino.keepbattery.Utils.PreferencesUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The device state that a phone always has and Robolectric lacks: the sticky battery broadcast,
 * the screen settings and an installed app. PreferencesUtils keeps its preferences across tests,
 * so they are dropped first.
 */
fun givePhoneState() {
    // The field is private, hence reflection. If it is renamed, this line throws
    // NoSuchFieldException before any test runs.
    PreferencesUtils::class.java.getDeclaredField("mSharedPref").apply { isAccessible = true }.set(PreferencesUtils, null)
    val app = RuntimeEnvironment.getApplication()
    sendBattery()
    // 127 is mid-range of 0..255. Tests compare against these values to see that nothing was
    // written.
    Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 127)
    // 30000 ms is 30 s, which the user mode stores as timeout 30.
    Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
    // 1 means auto-rotation on.
    Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
    // The app lists itself among the apps, so it needs an icon too.
    shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable(Color.rgb(0x43, 0xA0, 0x47)))
    // Flags 0 make a user app that is not stopped, so the apps screen lists it.
    installApp("com.example.notes", "Notes", 0)
}

/**
 * A phone sends the battery broadcast again whenever the battery changes, and hands its sticky copy
 * to a new receiver later, where Robolectric hands it over at once.
 */
fun sendBattery(level: Int = 76, status: Int = BatteryManager.BATTERY_STATUS_CHARGING, health: Int = BatteryManager.BATTERY_HEALTH_GOOD) {
    // Scale 100 makes level a percent: 76 of 100 is 76 %. Temperature is in tenths of a degree:
    // 287 is 28.7 °C.
    RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, status)
        .putExtra(BatteryManager.EXTRA_HEALTH, health)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 287)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
}

fun installApp(packageName: String, label: String, flags: Int) {
    val info = PackageInfo()
    info.packageName = packageName
    info.applicationInfo = ApplicationInfo()
    info.applicationInfo!!.packageName = packageName
    // The label the package manager returns when the app has no resources.
    info.applicationInfo!!.nonLocalizedLabel = label
    info.applicationInfo!!.flags = flags
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.installPackage(info)
    // AppInfo.image is not nullable, so each listed app needs an icon.
    packageManager.setApplicationIcon(packageName, ColorDrawable(Color.rgb(0x1E, 0x88, 0xE5)))
}

/** Builds MainActivity as Android would and lets the 3 s splash pass. */
fun startMainActivity(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    return activity
}

/** Selects a tab of the bottom navigation, as a tap on it does, and returns the fragment shown. */
fun MainActivity.openTab(itemId: Int): Fragment {
    findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = itemId
    // Runs the fragment transaction posted by the selection before the container is read.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    return supportFragmentManager.findFragmentById(R.id.container)!!
}

/** Lets background work and the main looper run until the condition holds, for at most 5 s. */
fun waitUntil(condition: () -> Boolean) {
    // 250 rounds of 20 ms sleep make the 5 s budget. Sleeping gives background threads real time,
    // which idling the looper does not.
    repeat(250) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in 5 s")
}

fun grantNotificationPolicy() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    shadowOf(manager).setNotificationPolicyAccessGranted(true)
}

fun denyWriteSettings() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
}

/**
 * Throws SettingNotFoundException for an unset name. givePhoneState sets the three that tests
 * read.
 */
val systemInt = { name: String -> Settings.System.getInt(RuntimeEnvironment.getApplication().contentResolver, name) }

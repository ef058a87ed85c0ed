package com.solrino.keepbattery

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.provider.Settings
import com.solrino.keepbattery.Utils.PreferencesUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The device state that a phone always has and Robolectric lacks: the sticky battery broadcast,
 * the screen settings and an installed app. PreferencesUtils keeps its preferences across tests,
 * so they are dropped first.
 */
fun givePhoneState(level: Int = 76, status: Int = BatteryManager.BATTERY_STATUS_CHARGING) {
    PreferencesUtils::class.java.getDeclaredField("mSharedPref").apply { isAccessible = true }.set(PreferencesUtils, null)
    val app = RuntimeEnvironment.getApplication()
    sendBattery(level, status)
    Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 127)
    Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
    Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
    shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable(Color.rgb(0x43, 0xA0, 0x47)))
    installApp("com.example.notes", "Notes", 0)
}

/**
 * A phone sends the battery broadcast again whenever the battery changes, and hands its sticky copy
 * to a new receiver later, where Robolectric hands it over at once.
 */
fun sendBattery(level: Int = 76, status: Int = BatteryManager.BATTERY_STATUS_CHARGING, health: Int = BatteryManager.BATTERY_HEALTH_GOOD) {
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
    info.applicationInfo!!.nonLocalizedLabel = label
    info.applicationInfo!!.flags = flags
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.installPackage(info)
    packageManager.setApplicationIcon(packageName, ColorDrawable(Color.rgb(0x1E, 0x88, 0xE5)))
}

/*
 * Robolectric tests of the Home screen. It must show the device's current state and keep it
 * current through observers. Tapping an icon must change the device, and sound, brightness and
 * timeout must cycle round to their first step. A stored mode must switch on and back to the
 * user's own settings. Every test starts from givePhoneState with notification policy granted, so
 * ringer changes take effect.
 */
package com.solrino.keepbattery.ui.home

import android.bluetooth.BluetoothAdapter
import android.content.ContentResolver
import android.content.Context
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.provider.Settings
import android.widget.ImageView
import android.widget.Switch
import at.grabner.circleprogress.CircleProgressView
import com.solrino.keepbattery.MainActivity
import com.solrino.keepbattery.R
import com.solrino.keepbattery.Utils.KeyPreferences
import com.solrino.keepbattery.Utils.PreferencesUtils
import com.solrino.keepbattery.givePhoneState
import com.solrino.keepbattery.grantNotificationPolicy
import com.solrino.keepbattery.startMainActivity
import com.solrino.keepbattery.systemInt
import com.solrino.keepbattery.ui.models.BatterySaveModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Before
    fun setUp() {
        givePhoneState()
        grantNotificationPolicy()
    }

    /**
     * Helpers: image finds an icon, and resId reads which resource its drawable was made from, so
     * tests can check which icon is shown.
     */
    private fun MainActivity.image(id: Int) = findViewById<ImageView>(id)
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    @Test
    fun homeShowsDeviceState() {
        // Each state set here differs from the one the other tests start from, so each icon shows
        // that it was read from the device.
        wifi.setWifiEnabled(false)
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 600000)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        val activity = startMainActivity()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        // The ring shows the 76 % level of givePhoneState's broadcast.
        assertEquals(76f, activity.findViewById<CircleProgressView>(R.id.circleView).value)
        // Features that are off are dimmed to 0.5 alpha; those that are on are drawn at full
        // alpha.
        assertEquals(0.5f, activity.image(R.id.iv_wifi).alpha)
        assertEquals(1f, activity.image(R.id.iv_screen_rotation).alpha)
        assertEquals(1f, activity.image(R.id.iv_flight_mode).alpha)
        assertEquals(R.mipmap.ic_vibrate, activity.image(R.id.iv_sound).resId())
        // 600000 ms shows the 10-minute icon, and 255 shows the highest brightness icon.
        assertEquals(R.mipmap.ic_10m, activity.image(R.id.iv_time_screen_off).resId())
        assertEquals(R.mipmap.ic_brightness_four, activity.image(R.id.iv_brightness).resId())

        // the observers keep the icons current
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        // Brightness 63 of 255 maps to the lowest brightness icon.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 63)
        ShadowLooper.idleMainLooper()
        assertEquals(0.5f, activity.image(R.id.iv_screen_rotation).alpha)
        assertEquals(R.mipmap.ic_brightness_one, activity.image(R.id.iv_brightness).resId())
        // No idle follows, so the sync check relies on the listener being called during
        // setMasterSyncAutomatically itself.
        ContentResolver.setMasterSyncAutomatically(true)
        assertEquals(1f, activity.image(R.id.iv_sync).alpha)
        ContentResolver.setMasterSyncAutomatically(false)
        assertEquals(0.5f, activity.image(R.id.iv_sync).alpha)
    }

    @Test
    fun togglesChangeTheDevice() {
        val activity = startMainActivity()
        // Wifi starts on in this test, so one tap turns it off.
        activity.image(R.id.iv_wifi).performClick()
        assertFalse(wifi.isWifiEnabled)
        assertEquals(0.5f, activity.image(R.id.iv_wifi).alpha)

        activity.image(R.id.iv_sound).performClick()
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        assertEquals(R.mipmap.ic_vibrate, activity.image(R.id.iv_sound).resId())

        // Brightness 127 from givePhoneState steps to 191, and the 30 s timeout steps to 1 min.
        activity.image(R.id.iv_brightness).performClick()
        assertEquals(191, systemInt(Settings.System.SCREEN_BRIGHTNESS))
        activity.image(R.id.iv_time_screen_off).performClick()
        assertEquals(60000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT))
        assertEquals(R.mipmap.ic_1m, activity.image(R.id.iv_time_screen_off).resId())

        // The start value of sync is not fixed here, so only the flip is checked.
        val sync = ContentResolver.getMasterSyncAutomatically()
        activity.image(R.id.iv_sync).performClick()
        assertEquals(!sync, ContentResolver.getMasterSyncAutomatically())
        activity.image(R.id.iv_screen_rotation).performClick()
        assertEquals(0, systemInt(Settings.System.ACCELEROMETER_ROTATION))
        activity.image(R.id.iv_bluetooth).performClick()
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)

        // GPS, airplane mode and mobile data are not set directly; each tap opens that setting's
        // system screen.
        for ((id, action) in listOf(R.id.iv_gps to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                R.id.iv_flight_mode to Settings.ACTION_AIRPLANE_MODE_SETTINGS, R.id.iv_data to Settings.ACTION_NETWORK_OPERATOR_SETTINGS)) {
            activity.image(id).performClick()
            assertEquals(action, shadowOf(app).nextStartedActivity.action)
        }
    }

    @Test
    fun cyclesWrapRound() {
        // Each cycle starts at its last step: silent, 255 and 10 min.
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 600000)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255)
        val activity = startMainActivity()
        activity.image(R.id.iv_sound).performClick()
        activity.image(R.id.iv_brightness).performClick()
        activity.image(R.id.iv_time_screen_off).performClick()
        // One tap each wraps to the first step: normal ringer, brightness 0 and 15 s.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(0, systemInt(Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(15000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT))
    }

    @Test
    fun modeSwitchAppliesStoredModeAndRestoresUserSettings() {
        PreferencesUtils.init(app)
        // Stores sleep as the chosen mode, with all-default settings, before the activity reads
        // them.
        PreferencesUtils.setBatteryMode(KeyPreferences.PREF_KEY_SLEEP_MODE.value)
        PreferencesUtils.setCurrentBatteryMode(BatterySaveModel())
        val activity = startMainActivity()
        val switch = activity.findViewById<Switch>(R.id.switch_mode)
        assertEquals(app.getString(R.string.sleep_mode), switch.text.toString())
        // Raises brightness from 127 to 191, so the user settings saved when the mode switches on
        // include that value.
        activity.image(R.id.iv_brightness).performClick()

        // Switching on saves the device's settings as the user's and applies the stored mode: wifi
        // off, silent, brightness 0, 15 s and rotation off.
        switch.performClick()
        assertTrue(PreferencesUtils.isActiveMode())
        assertFalse(wifi.isWifiEnabled)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertEquals(0, systemInt(Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(15000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT))
        assertEquals(0, systemInt(Settings.System.ACCELEROMETER_ROTATION))
        val user = PreferencesUtils.getUserBatteryMode()
        assertEquals(listOf(true, "sound", 30, 191, true), listOf(user.wifi, user.sound, user.timeout, user.brightness, user.rotation))

        // Switching off writes the saved user settings back.
        switch.performClick()
        assertFalse(PreferencesUtils.isActiveMode())
        assertTrue(wifi.isWifiEnabled)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(191, systemInt(Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(30000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT))
        assertEquals(1, systemInt(Settings.System.ACCELEROMETER_ROTATION))
    }
}

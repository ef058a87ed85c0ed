/*
 * Robolectric tests of the preference defaults and of DevicesFunction's device writes. Each test
 * runs after givePhoneState resets the preferences and device settings. They check the stored
 * modes, the screen-timeout table, and that each write opens its grant screen when the grant is
 * missing.
 */
package com.solrino.keepbattery.Utils

import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import com.solrino.keepbattery.denyWriteSettings
import com.solrino.keepbattery.givePhoneState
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

@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val devices = DevicesFunction()

    @Before
    fun setUp() = givePhoneState()

    @Test
    fun preferencesDefaultToSavingModeAndStoreTheModeNameQuoted() {
        PreferencesUtils.init(app)
        // Fresh preferences start in saving mode, whose values are vibrate, 15 s and brightness
        // 64, with an empty mode list and no mode active.
        assertEquals(KeyPreferences.PREF_KEY_SAVING_MODE.value, PreferencesUtils.getBatteryMode())
        val saving = BatterySaveModel(sound = "vibrate", timeout = 15, brightness = 64)
        assertEquals(saving, PreferencesUtils.getCurrentBatteryMode())
        assertEquals(saving, PreferencesUtils.getUserBatteryMode())
        assertTrue(PreferencesUtils.getBatteryModeList().isEmpty())
        assertFalse(PreferencesUtils.isActiveMode())

        PreferencesUtils.setBatteryMode(KeyPreferences.PREF_KEY_SLEEP_MODE.value)
        // The name set here reads back wrapped in quotes, as a JSON string would.
        assertEquals("\"PREF_KEY_SLEEP_MODE\"", PreferencesUtils.getBatteryMode())
    }

    @Test
    fun screenTimeoutTableFallsBackToTwoMinutes() {
        // Seconds map to the milliseconds written. 45 is not in the table and falls back to
        // 120000.
        val table = mapOf(15 to 15000, 30 to 30000, 60 to 60000, 120 to 120000, 300 to 300000, 600 to 600000, 45 to 120000)
        for ((seconds, millis) in table) {
            devices.changeScreenTimeoutIfCan(seconds, app)
            assertEquals("$seconds s", millis, systemInt(Settings.System.SCREEN_OFF_TIMEOUT))
        }
    }

    @Test
    fun withoutWriteSettingsTheGrantScreenOpensAndNothingIsWritten() {
        denyWriteSettings()
        // Each of the three writes is refused and instead starts the write-settings screen, so
        // three such intents are queued, one per call.
        devices.brigtnessChange(200, app)
        devices.changeScreenTimeoutIfCan(600, app)
        devices.rotationScreenOff(app)
        // The values givePhoneState wrote are still in place.
        assertEquals(127, systemInt(Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(30000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT))
        assertEquals(1, systemInt(Settings.System.ACCELEROMETER_ROTATION))
        repeat(3) { assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).nextStartedActivity.action) }
    }

    @Test
    fun withoutPolicyAccessTheGrantScreenOpensAndTheRingerStays() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Policy access is not granted in this test, so soundOff must leave the ringer normal and
        // open the policy screen instead.
        devices.soundOff(app)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}

/*
 * Robolectric tests of the modes tab. A mode row opens a dialog, and accepting it applies the mode
 * to the device, stores it as current, marks it active and highlights its row. The custom dialog
 * must load its stored values into switches, spinners and the brightness bar. On accept it must
 * store and apply what was changed. Each test starts from givePhoneState with notification policy
 * granted.
 */
package com.solrino.keepbattery.ui.modes

import android.app.Dialog
import android.content.ContentResolver
import android.content.Context
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.skydoves.powerspinner.PowerSpinnerView
import com.solrino.keepbattery.MainActivity
import com.solrino.keepbattery.R
import com.solrino.keepbattery.Utils.KeyPreferences
import com.solrino.keepbattery.Utils.PreferencesUtils
import com.solrino.keepbattery.givePhoneState
import com.solrino.keepbattery.grantNotificationPolicy
import com.solrino.keepbattery.openTab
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ModeFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Saving mode's values as the preferences start with them: vibrate, 15 s and brightness 64.
     */
    private val saving = BatterySaveModel(false, false, false, false, false, false, "vibrate", 15, 64, false)

    @Before
    fun setUp() {
        givePhoneState()
        grantNotificationPolicy()
    }

    /**
     * Taps a row and returns the dialog it opened; the idle lets the click's posted work run.
     */
    private fun MainActivity.openMode(row: Int): Dialog {
        findViewById<View>(row).performClick()
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The alpha of the row's icon: 1 for the current mode and 0.3 for the others.
     */
    private fun MainActivity.modeAlpha(row: Int) = findViewById<View>(row).findViewById<ImageView>(R.id.imv_mode).alpha

    @Test
    fun acceptedModeIsAppliedStoredAndHighlighted() {
        val activity = startMainActivity()
        activity.openTab(R.id.modes_navView)
        val dialog = activity.openMode(R.id.icd_saving)
        assertEquals("Saving mode", dialog.findViewById<TextView>(R.id.tv_title_dialog).text.toString())
        dialog.findViewById<Button>(R.id.btn_accept).performClick()

        // Accept both closes the dialog and applies the mode at once.
        assertFalse(dialog.isShowing)
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        assertEquals(15000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT))
        assertEquals(64, systemInt(Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(saving, PreferencesUtils.getCurrentBatteryMode())
        assertTrue(PreferencesUtils.isActiveMode())

        activity.openMode(R.id.icd_sleeping).findViewById<Button>(R.id.btn_accept).performClick()
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        // Sleep mode is the all-default model, whose sound is no_sound, so the ringer goes silent.
        assertEquals(BatterySaveModel(), PreferencesUtils.getCurrentBatteryMode())
        activity.openTab(R.id.more_navView)
        // Leaving and reopening the tab rebuilds the rows, so the highlight must come from the
        // stored mode rather than from the earlier tap.
        activity.openTab(R.id.modes_navView)
        assertEquals(1f, activity.modeAlpha(R.id.icd_sleeping))
        assertEquals(0.3f, activity.modeAlpha(R.id.icd_saving))
        assertEquals(0.3f, activity.modeAlpha(R.id.icd_custom))
    }

    @Test
    fun customModeDialogLoadsStoredValuesAndAcceptAppliesNewOnes() {
        PreferencesUtils.init(app)
        // The third list entry is the custom mode: wifi and rotation on, vibrate, 60 s, brightness
        // 191 and sync on.
        val stored = BatterySaveModel(true, false, false, false, true, false, "vibrate", 60, 191, true)
        PreferencesUtils.setBatteryModeList(listOf(saving, BatterySaveModel(), stored))
        // The label shows this stored 75 % while the bar sits at 74.
        PreferencesUtils.setBrigthnessPercent(75)
        val activity = startMainActivity()
        activity.openTab(R.id.modes_navView)
        val dialog = activity.openMode(R.id.icd_custom)
        val wifiSwitch = dialog.findViewById<Switch>(R.id.switch_wifi)
        val sound = dialog.findViewById<PowerSpinnerView>(R.id.sound_spinner)
        val standBy = dialog.findViewById<PowerSpinnerView>(R.id.stand_by_spinner)
        val bar = dialog.findViewById<SeekBar>(R.id.sb_brightness)
        val label = dialog.findViewById<TextView>(R.id.tv_brightnesss)
        assertEquals(listOf(true, false, true, true), listOf(R.id.switch_wifi, R.id.switch_bluetooth, R.id.switch_rotation, R.id.switch_mode)
            .map { dialog.findViewById<Switch>(it).isChecked })
        assertEquals("ON", wifiSwitch.text.toString())
        // Index 2 in each spinner matches the stored vibrate and 60 s.
        assertEquals(2, sound.selectedIndex)
        assertEquals(2, standBy.selectedIndex)
        assertEquals(74, bar.progress)
        assertEquals("75%", label.text.toString())

        wifiSwitch.performClick()
        assertEquals("OFF", wifiSwitch.text.toString())
        sound.selectItemByIndex(0)
        standBy.selectItemByIndex(3)
        // Drives the seek bar as a drag. While tracking, a popup shows the live percent; on
        // release, the label takes it.
        val drag = shadowOf(bar).onSeekBarChangeListener
        drag.onStartTrackingTouch(bar)
        bar.progress = 50
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        assertEquals("50%", (popup.contentView as TextView).text.toString())
        drag.onStopTrackingTouch(bar)
        assertEquals("50%", label.text.toString())
        // Accept writes the edited entry over the third list item and makes it current.
        dialog.findViewById<Button>(R.id.btn_accept).performClick()

        // Expected: wifi off and rotation kept. Sound index 0 is sound, and timeout index 3 is 120
        // s. Brightness 50 % of 255 is 127.5, stored as 127. Sync is kept.
        val custom = BatterySaveModel(false, false, false, false, true, false, "sound", 120, 127, true)
        assertEquals(custom, PreferencesUtils.getBatteryModeList()[2])
        assertEquals(custom, PreferencesUtils.getCurrentBatteryMode())
        assertEquals(50, PreferencesUtils.getBrigthnessPercent())
        // The chosen mode reads back inside quotes, as in DeviceRulesTest.
        assertEquals("\"${KeyPreferences.PREF_KEY_CUSTOM_MODE.value}\"", PreferencesUtils.getBatteryMode())
        assertTrue(PreferencesUtils.isActiveMode())
        assertFalse(wifi.isWifiEnabled)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(120000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT))
        assertEquals(127, systemInt(Settings.System.SCREEN_BRIGHTNESS))
        assertTrue(ContentResolver.getMasterSyncAutomatically())
        assertEquals(1f, activity.modeAlpha(R.id.icd_custom))
    }
}

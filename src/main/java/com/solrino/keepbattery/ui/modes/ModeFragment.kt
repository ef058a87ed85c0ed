/*
 * Shows three battery-mode cards (saving, sleep, custom) and lets the user switch between them
 * through a confirmation dialog. onViewCreated calls initInterface, which highlights the stored
 * mode, loads any persisted mode list into batteryList and routes each card's click to clickMode.
 * clickMode opens a dialog for the tapped card, and accepting it calls the matching accept method.
 * That method re-highlights the card, stores the mode name, hands the chosen BatterySaveModel to
 * Utils.applyBatteryMode and marks it current and active. Only the custom dialog is editable: it
 * is filled from customMode and read back in acceptCustomMode, which also persists the whole list.
 */
package com.solrino.keepbattery.ui.modes

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.solrino.keepbattery.R
import com.solrino.keepbattery.Utils.KeyPreferences
import com.solrino.keepbattery.Utils.PreferencesUtils
import com.solrino.keepbattery.Utils.Utils
import com.solrino.keepbattery.ui.models.BatterySaveModel
import com.skydoves.powerspinner.PowerSpinnerView

class ModeFragment : Fragment() {
    private val TAG = javaClass.simpleName
    /**
     * Default for the saving mode: every boolean off, "vibrate", 15 and 64, in the same argument
     * order acceptCustomMode uses. 64 on the 0–255 scale is about 25 percent (64*100/255 = 25),
     * which matches the fixed labels in the saving dialog.
     */
    private val savingMode: BatterySaveModel =
        BatterySaveModel(false, false, false, false, false, false, "vibrate", 15, 64, false)
    private val sleepMode: BatterySaveModel = BatterySaveModel()
    private var customMode: BatterySaveModel = BatterySaveModel()
    /**
     * Positions are fixed: index 0 is saving, 1 is sleep and 2 is custom. The accept methods and
     * initInterface read and write by these indexes.
     */
    private var batteryList: MutableList<BatterySaveModel> =
        listOf(savingMode, sleepMode, customMode) as MutableList<BatterySaveModel>
    /**
     * Alpha for cards that are not the active mode; the active card gets 1.0.
     */
    private val alphaValue = 0.3F

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initInterface()
    }

    companion object {

        @JvmStatic
        fun newInstance() = ModeFragment()
    }

    /**
     * Order matters: initMode must run first to reset every card's alpha before the list and
     * labels are set up. All three cards share one included layout, so each child is reached
     * through its include id (icd_saving, icd_sleeping, icd_custom).
     */
    private fun initInterface() {
        view!!.findViewById<View>(R.id.icd_saving).findViewById<ImageView>(R.id.imv_mode)
            .setImageResource(R.mipmap.ic_battery)
        initMode()
        // A stored list replaces the three defaults entirely; when nothing is stored, or the
        // stored list is empty, the defaults built in the field initialisers stay.
        val batteryModeList = PreferencesUtils.getBatteryModeList()
        if (!batteryModeList.isNullOrEmpty()) {
            batteryList = PreferencesUtils.getBatteryModeList() as MutableList<BatterySaveModel>
        }
        // customMode is re-pointed at the list entry so the custom dialog is pre-filled with the
        // persisted custom settings rather than the empty default.
        customMode = batteryList[2]
        view!!.findViewById<View>(R.id.icd_custom).findViewById<ImageView>(R.id.imv_mode)
            .setImageResource(R.mipmap.ic_battery_custom)
        view!!.findViewById<View>(R.id.icd_saving).findViewById<TextView>(R.id.tv_name_mode).text =
            getString(R.string.saving_mode)
        view!!.findViewById<View>(R.id.icd_sleeping).findViewById<TextView>(R.id.tv_name_mode).text =
            getString(R.string.sleep_mode)
        view!!.findViewById<View>(R.id.icd_custom).findViewById<TextView>(R.id.tv_name_mode).text =
            getString(R.string.custom_mode)

        view!!.findViewById<View>(R.id.icd_saving).findViewById<TextView>(R.id.tv_description).text =
            getString(R.string.tv_description_saving_mode)
        view!!.findViewById<View>(R.id.icd_sleeping).findViewById<TextView>(R.id.tv_description).text =
            getString(R.string.tv_description_sleep_mode)
        view!!.findViewById<View>(R.id.icd_custom).findViewById<TextView>(R.id.tv_description).text =
            getString(R.string.tv_description_custom_mode)

        // Each card passes its own ImageView, which clickMode compares by reference to work out
        // which card was tapped.
        view!!.findViewById<View>(R.id.icd_saving).setOnClickListener {
            clickMode(view!!.findViewById<View>(R.id.icd_saving).findViewById(R.id.imv_mode))
        }
        view!!.findViewById<View>(R.id.icd_sleeping).setOnClickListener {
            clickMode(view!!.findViewById<View>(R.id.icd_sleeping).findViewById(R.id.imv_mode))
        }
        view!!.findViewById<View>(R.id.icd_custom).setOnClickListener {
            clickMode(view!!.findViewById<View>(R.id.icd_custom).findViewById(R.id.imv_mode))
        }
    }

    private fun initMode() {
        // Quotes are stripped before comparing, so a stored value such as "\"x\"" still matches
        // the key x. Dimming happens before exactly one card is set back to full alpha.
        val mode = PreferencesUtils.getBatteryMode().replace("\"", "")
        clearAllModes()
        if (mode == KeyPreferences.PREF_KEY_SAVING_MODE.value) {
            view!!.findViewById<View>(R.id.icd_saving).findViewById<ImageView>(R.id.imv_mode).alpha = 1.0F
        } else if (mode == KeyPreferences.PREF_KEY_SLEEP_MODE.value) {
            view!!.findViewById<View>(R.id.icd_sleeping).findViewById<ImageView>(R.id.imv_mode).alpha = 1.0F
        } else if (mode == KeyPreferences.PREF_KEY_CUSTOM_MODE.value) {
            view!!.findViewById<View>(R.id.icd_custom).findViewById<ImageView>(R.id.imv_mode).alpha = 1.0F
        } else {
            view!!.findViewById<View>(R.id.icd_saving).findViewById<ImageView>(R.id.imv_mode).alpha = 1.0F
        }
    }

    /**
     * Only the mode name is persisted here. Callers that also need the list saved call
     * PreferencesUtils.setBatteryModeList themselves.
     */
    private fun saveMode(currentNameMode: String, batteryListMode: List<BatterySaveModel>) {
        PreferencesUtils.setBatteryMode(currentNameMode)
    }

    /**
     * The saving and sleep branches show the same mode_dialog layout with fixed summary text. The
     * custom branch uses an editable layout and only runs when the fragment has an activity.
     * dialog is a var captured by the click lambdas, which is why it is re-asserted with !! inside
     * them.
     */
    private fun clickMode(imv: ImageView) {
        val window = PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        var dialog: AlertDialog? = null
        if (imv == view!!.findViewById<View>(R.id.icd_saving).findViewById<ImageView>(R.id.imv_mode)) {
            dialog = activity?.let { Utils.showDialog(R.layout.mode_dialog, it) }
            dialog!!.findViewById<TextView>(R.id.tv_title_dialog)!!.text = getString(R.string.saving_mode)
            val acceptBtn = dialog.findViewById<Button>(R.id.btn_accept)!!
            val cancelBtn = dialog.findViewById<Button>(R.id.btn_cancel)!!
            // Cancel only dismisses; nothing is applied or stored.
            cancelBtn.setOnClickListener { dialog!!.dismiss() }
            acceptBtn.setOnClickListener {
                acceptSavingMode()
                dialog!!.dismiss()
            }
            // These labels are text only; the values actually applied come from batteryList[0].
            dialog.findViewById<TextView>(R.id.tv_sound)!!.text = getString(R.string.vibrate)
            dialog.findViewById<TextView>(R.id.tv_stand_by)!!.text = getString(R.string._15_sec)
            dialog.findViewById<TextView>(R.id.tv_brigthness)!!.text = getString(R.string._25_percent)
        } else if (imv == view!!.findViewById<View>(R.id.icd_sleeping).findViewById<ImageView>(R.id.imv_mode)) {
            dialog = activity?.let { Utils.showDialog(R.layout.mode_dialog, it) }
            dialog!!.findViewById<TextView>(R.id.tv_title_dialog)!!.text = getString(R.string.sleep_mode)
            val acceptBtn = dialog.findViewById<Button>(R.id.btn_accept)!!
            val cancelBtn = dialog.findViewById<Button>(R.id.btn_cancel)!!
            cancelBtn.setOnClickListener { dialog!!.dismiss() }
            acceptBtn.setOnClickListener {
                acceptSleepMode()
                dialog!!.dismiss()
            }
            dialog.findViewById<TextView>(R.id.tv_sound)!!.text = getString(R.string.no_sound)
            dialog.findViewById<TextView>(R.id.tv_stand_by)!!.text = getString(R.string._15_sec)
            dialog.findViewById<TextView>(R.id.tv_brigthness)!!.text = getString(R.string._0_percent)
        } else if (imv == view!!.findViewById<View>(R.id.icd_custom).findViewById<ImageView>(R.id.imv_mode)) {
            activity?.let {
                dialog = Utils.showDialog(R.layout.custom_mode_dialog, it)
                dialog!!.findViewById<TextView>(R.id.tv_title_dialog)!!.text = getString(R.string.custom_mode)
                val windowTextMessage = dialog!!.findViewById<TextView>(R.id.tv_brightnesss)!!
                // Label shown in the popup while the brightness bar is being dragged
                val brightnessLabel = TextView(context)
                val acceptBtn = dialog!!.findViewById<Button>(R.id.btn_accept)!!
                val cancelBtn = dialog!!.findViewById<Button>(R.id.btn_cancel)!!
                // The order of these arrays ties spinner indexes to model values. acceptCustomMode
                // maps indexes back through identical arrays, so the two must change together.
                val soundList = arrayOf(
                    "sound",
                    "no_sound",
                    "vibrate"
                )
                val standByList = arrayOf(
                    15,
                    30,
                    60,
                    120,
                    600,
                    1800
                )
                // indexOf gives -1 when the stored sound or timeout is not in the array.
                val soundListIndex = soundList.indexOf(this.customMode.sound)
                val stanByListIndex = standByList.indexOf(this.customMode.timeout)
                (dialog!!.findViewById<Switch>(R.id.switch_wifi))!!.isChecked = this.customMode.wifi
                (dialog!!.findViewById<Switch>(R.id.switch_bluetooth))!!.isChecked =
                    this.customMode.bluetooth
                (dialog!!.findViewById<Switch>(R.id.switch_rotation))!!.isChecked =
                    this.customMode.rotation
                dialog!!.findViewById<PowerSpinnerView>(R.id.sound_spinner)!!
                    .selectItemByIndex(soundListIndex)
                dialog!!.findViewById<PowerSpinnerView>(R.id.stand_by_spinner)!!
                    .selectItemByIndex(stanByListIndex)
                // The text shows the separately stored percent, while the seek bar converts the
                // model's 0–255 brightness to a percent. For example, 191 becomes 191*100/255 =
                // 74.
                dialog!!.findViewById<TextView>(R.id.tv_brightnesss)!!.text =
                    "${PreferencesUtils.getBrigthnessPercent()}%"
                (dialog!!.findViewById<SeekBar>(R.id.sb_brightness))!!.progress =
                    (this.customMode.brightness * 100) / 255
                (dialog!!.findViewById<Switch>(R.id.switch_mode))!!.isChecked = this.customMode.sync

                // Called once so each switch's ON/off text matches its pre-filled state before the
                // user touches it.
                validateCheck(dialog!!.findViewById<Switch>(R.id.switch_wifi)!!)
                validateCheck(dialog!!.findViewById<Switch>(R.id.switch_bluetooth)!!)
                validateCheck(dialog!!.findViewById<Switch>(R.id.switch_rotation)!!)
                validateCheck(dialog!!.findViewById<Switch>(R.id.switch_mode)!!)

                dialog!!.findViewById<Switch>(R.id.switch_wifi)!!.setOnClickListener {
                    validateCheck(dialog!!.findViewById<Switch>(R.id.switch_wifi)!!)
                }
                dialog!!.findViewById<Switch>(R.id.switch_bluetooth)!!.setOnClickListener {
                    validateCheck(dialog!!.findViewById<Switch>(R.id.switch_bluetooth)!!)
                }
                dialog!!.findViewById<Switch>(R.id.switch_rotation)!!.setOnClickListener {
                    validateCheck(dialog!!.findViewById<Switch>(R.id.switch_rotation)!!)
                }
                dialog!!.findViewById<Switch>(R.id.switch_mode)!!.setOnClickListener {
                    validateCheck(dialog!!.findViewById<Switch>(R.id.switch_mode)!!)
                }
                cancelBtn.setOnClickListener { dialog!!.dismiss() }
                // acceptCustomMode dismisses the dialog itself after saving.
                acceptBtn.setOnClickListener {
                    acceptCustomMode(dialog!!)
                }

                brightnessLabel.setTextColor(resources.getColor(R.color.colorText))
                // A single PopupWindow holding brightnessLabel acts as a floating value readout
                // next to the seek bar.
                window.contentView = brightnessLabel
                // Holds the last progress seen by onProgressChanged so onStopTrackingTouch can
                // copy it into the dialog text.
                var progressValue = 0
                dialog!!.findViewById<SeekBar>(R.id.sb_brightness)!!.setOnSeekBarChangeListener(
                    object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                            seek: SeekBar,
                            progress: Int, fromUser: Boolean
                        ) {
                            progressValue = progress
                            brightnessLabel.text = "${progressValue}%"
                        }

                        // The popup appears only while the user's finger is on the bar.
                        override fun onStartTrackingTouch(seek: SeekBar) {
                            window.showAsDropDown(seek)

                        }

                        // When dragging ends, the popup closes and the final percent moves into
                        // the dialog's own brightness text.
                        override fun onStopTrackingTouch(seek: SeekBar) {
                            window.dismiss()
                            windowTextMessage.text = "${progressValue}%"
                        }
                    })
            }
        }
    }

    /**
     * Dims all three cards before one is re-highlighted. An IllegalStateException is logged
     * instead of thrown.
     */
    private fun clearAllModes() {
        try {
            view!!.findViewById<View>(R.id.icd_saving).findViewById<ImageView>(R.id.imv_mode).alpha = alphaValue
            view!!.findViewById<View>(R.id.icd_sleeping).findViewById<ImageView>(R.id.imv_mode).alpha = alphaValue
            view!!.findViewById<View>(R.id.icd_custom).findViewById<ImageView>(R.id.imv_mode).alpha = alphaValue
        } catch (e: IllegalStateException) {
            Log.e(TAG, "clearAllModes: null resources in modes creen ", e)
        }
    }

    /**
     * Steps run in this order: highlight the card, store the name, apply batteryList[0], record it
     * as current, then flag a mode as active. The list itself is not re-persisted here.
     */
    private fun acceptSavingMode() {
        clearAllModes()
        view!!.findViewById<View>(R.id.icd_saving).findViewById<ImageView>(R.id.imv_mode).alpha = 1.0F
        saveMode(KeyPreferences.PREF_KEY_SAVING_MODE.value, batteryList)
        Utils.applyBatteryMode(requireContext(), batteryList[0])
        PreferencesUtils.setCurrentBatteryMode(batteryList[0])
        PreferencesUtils.setIsActiveMode(true)
    }

    /**
     * Same sequence as acceptSavingMode, using index 1 and the sleep key.
     */
    private fun acceptSleepMode() {
        clearAllModes()
        view!!.findViewById<View>(R.id.icd_sleeping).findViewById<ImageView>(R.id.imv_mode).alpha = 1.0F
        saveMode(KeyPreferences.PREF_KEY_SLEEP_MODE.value, batteryList)
        Utils.applyBatteryMode(requireContext(), batteryList[1])
        PreferencesUtils.setCurrentBatteryMode(batteryList[1])
        PreferencesUtils.setIsActiveMode(true)
    }

    /**
     * Builds a new model from the dialog's widgets, replaces index 2 and persists both the list
     * and the current mode before applying it.
     */
    private fun acceptCustomMode(dialog: AlertDialog) {
        clearAllModes()
        view!!.findViewById<View>(R.id.icd_custom).findViewById<ImageView>(R.id.imv_mode).alpha = 1.0F
        val wifi = dialog.findViewById<Switch>(R.id.switch_wifi)!!
        val bluetooth = dialog.findViewById<Switch>(R.id.switch_bluetooth)!!
        val rotation = dialog.findViewById<Switch>(R.id.switch_rotation)!!
        val sound = dialog.findViewById<PowerSpinnerView>(R.id.sound_spinner)!!
        val standBy = dialog.findViewById<PowerSpinnerView>(R.id.stand_by_spinner)!!
        val brightness = dialog.findViewById<SeekBar>(R.id.sb_brightness)!!
        val sync = dialog.findViewById<Switch>(R.id.switch_mode)!!
        val soundList = arrayOf("sound", "no_sound", "vibrate")
        val standByList = arrayOf(15, 30, 60, 120, 600, 1800)
        // The spinner index is mapped through the arrays. For example, stand-by index 3 gives 120
        // and sound index 2 gives "vibrate".
        val soundSpinner = soundList[sound.selectedIndex]
        val standBySpinner = standByList[standBy.selectedIndex]
        // The raw 0–100 percent is stored separately; the model below gets the 0–255 value, so 50
        // becomes 50*255/100 = 127.
        PreferencesUtils.setBrigthnessPercent(brightness.progress)
        // The third, fourth and sixth arguments are always false for the custom mode; the dialog
        // has no control for them.
        this.customMode = BatterySaveModel(
            wifi.isChecked,
            bluetooth.isChecked,
            false,
            false,
            rotation.isChecked,
            false,
            soundSpinner,
            standBySpinner,
            (brightness.progress * 255) / 100,
            sync.isChecked
        )
        // Writing index 2 keeps batteryList and customMode in step. Persisting the list afterwards
        // lets the next initInterface reload these settings.
        this.batteryList[2] = this.customMode
        saveMode(KeyPreferences.PREF_KEY_CUSTOM_MODE.value, batteryList)
        PreferencesUtils.setBatteryModeList(batteryList)
        PreferencesUtils.setCurrentBatteryMode(customMode)
        Utils.applyBatteryMode(requireContext(), customMode)
        PreferencesUtils.setIsActiveMode(true)
        dialog.dismiss()
    }

    /**
     * Labels the switch with the ON or off string to match its checked state. getString throws
     * IllegalStateException when the fragment is detached, and that case is only logged.
     */
    private fun validateCheck(mSwicth: Switch) {
        try {
            if (mSwicth.isChecked) {
                mSwicth.text = getString(R.string.ON)
            } else {
                mSwicth.text = getString(R.string.off)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "validateCheck: ", e)
        }
    }
}

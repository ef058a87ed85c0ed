/*
 * Mirrors a set of device settings into a BatterySaveModel and shows them as icons on the home
 * screen: Wi-Fi, Bluetooth, GPS, airplane mode, rotation, mobile data, ringer, brightness, screen
 * timeout and sync. The battery level is shown on a circular indicator. onViewCreated first runs
 * init, which wires the icon clicks and registers broadcast receivers, content observers and a
 * sync listener. It then runs initModel, which reads each setting into batterySetting and repaints
 * the icons; onResume runs initModel again. Receivers and observers call the same init and update
 * methods, so the model follows outside changes until onDestroyView releases them. The mode switch
 * swaps between a stored preset and the user's own settings, which are saved from batterySetting.
 */
package com.solrino.keepbattery.ui.home

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SyncStatusObserver
import android.database.ContentObserver
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solrino.keepbattery.R
import com.solrino.keepbattery.Utils.DevicesFunction
import com.solrino.keepbattery.Utils.KeyPreferences
import com.solrino.keepbattery.Utils.PreferencesUtils
import com.solrino.keepbattery.Utils.Utils
import com.solrino.keepbattery.Utils.Utils.changeImageToGrey
import com.solrino.keepbattery.Utils.Utils.changeImageToWhite
import com.solrino.keepbattery.ui.models.BatterySaveModel
import kotlinx.android.synthetic.main.fragment_home.*
import java.io.IOException

/**
 * Implementing SyncStatusObserver lets the fragment pass itself to
 * ContentResolver.addStatusChangeListener, so onStatusChanged runs when sync settings change.
 */
class HomeFragment : Fragment(), SyncStatusObserver {
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Top of the brightness scale used by brightnessClick and brightnessUpdate. The quarter steps
     * truncate through toInt: 255*0.25=63.75 gives 63, 255*0.5=127.5 gives 127, and
     * 255*0.75=191.25 gives 191.
     */
    private val maxBrightness = 255
    /**
     * Snapshot of device state shared by the init methods, the click handlers and the callbacks.
     * Click handlers decide what to do from this model, not from the device, so it must be kept
     * current.
     */
    var batterySetting = BatterySaveModel()
    var devices = DevicesFunction()
    /**
     * Opaque handle from addStatusChangeListener. It is held only so that unregisterReceivers can
     * hand it back to removeStatusChangeListener, and it stays null until registerReceivers runs.
     */
    private var syncStatusHandle: Any? = null

    private val TAG: String = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * init must run before initModel, because init restores switch_mode.isChecked, and initModel
     * reads that value to decide whether to save the user mode.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
        initModel()
    }

    /**
     * Applies the preset stored as the current battery mode through Utils.applyBatteryMode.
     */
    private fun applyCurrentMode() {
        Utils.applyBatteryMode(requireContext(),  PreferencesUtils.getCurrentBatteryMode())
    }
    /**
     * Restores the snapshot that clickSwichtMode or initModel saved with setUserBatteryMode.
     */
    private fun applyUserMode() {
        Utils.applyBatteryMode(requireContext(),  PreferencesUtils.getUserBatteryMode())
    }
    /**
     * Runs on view creation and on every resume. Mobile data is not read here, so the data icon
     * keeps the state read in init.
     */
    private fun initModel() {
        initCurrentBrigthness()
        initCurrentTimeOut()
        checkSoundMode()
        initRotation()
        initWifi()
        initBluetooth()
        initGps()
        initAirPlaneMode()
        initSync()

        // The freshly read state is stored as the user mode only while the switch is off. While a
        // preset is active, the preset's values therefore never overwrite the saved user settings.
        if (!switch_mode.isChecked){
            PreferencesUtils.setUserBatteryMode(batterySetting)
        }


    }
    private fun initSync() {
        batterySetting.sync = devices.getCurrentSync()

        // The view check lets this method also run from onStatusChanged and clickSwichtMode
        // without touching view references when no view exists.
        if(view!=null){
            updateSync()
        }
    }
    private fun initAirPlaneMode() {
        // AIRPLANE_MODE_ON is 0 when off and nonzero when on, and the default of 0 treats a
        // missing value as off.
        if (Settings.Global.getInt(requireContext().contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            airPlaneModeEnabled()
        }
        else {
            airPlaneModeDisabled()
        }
    }

    private fun initGps() {
       val locationManager   =  requireContext().getSystemService(Context.LOCATION_SERVICE)as LocationManager
        // Only the GPS provider is checked, so network-based location does not count as enabled.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            gpsEnabled()
        }else{
            gpsDisabled()
        }
    }

    private fun initBluetooth() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and in that case the flag
        // and icon are left as they were.
        val blueTooth =  BluetoothAdapter.getDefaultAdapter()

        if(blueTooth!=null){
            if (!blueTooth.isEnabled){
                bluetoohDisabled()
            }else{
                bluetoohEnabled()
            }
        }
    }

    private fun initWifi() {
        val wifiManager     =  requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if(wifiManager.isWifiEnabled){
            wifiEnabled()
        }else{
            wifiDisabled()
        }
    }

    private fun initRotation() {
        // A failure is logged and the previous rotation flag is kept.
        try {
            if (devices.isRotationEnabled(requireContext())){
                rotationEnabled()
            }else{
                rotationDisabled()
            }

        }catch (ex: Exception){
            Log.e(TAG, "contentObserver rotation screen: ",ex)
        }
    }

    private fun initCurrentTimeOut() {

        // SCREEN_OFF_TIMEOUT is stored in milliseconds, and integer division turns it into
        // seconds. For example, 30000 gives 30 and 45500 gives 45; updateTimeOut then shows 45
        // with the 15s icon.
        batterySetting.timeout = Settings.System.getInt(requireContext().contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)/1000

        if(view!=null){
            updateTimeOut(batterySetting.timeout)
        }
    }

    private fun initCurrentBrigthness() {

        // The value falls back to 0 when the setting is absent, which brightnessUpdate maps to the
        // lowest icon.
        batterySetting.brightness = Settings.System.getInt(requireContext().contentResolver,
                Settings.System.SCREEN_BRIGHTNESS, 0)

        if(view!=null){
            brightnessUpdate(batterySetting.brightness)
        }
    }

    private fun init() {
        // The indicator starts empty and cannot be dragged. The sticky battery broadcast
        // registered below fills it in.
        circleView.value = 0F

        circleView.isSeekModeEnabled = false

        iv_wifi.setOnClickListener {
            wifiClick()
        }

        iv_bluetooth.setOnClickListener {
            bluetoothClick()
        }
        iv_gps.setOnClickListener {
            gpsClick()
        }

        iv_flight_mode.setOnClickListener {
            flightClick()
        }
        iv_screen_rotation.setOnClickListener {
            rotationClick()
        }
        iv_data.setOnClickListener {
            movileDataClick()
        }

        iv_sound.setOnClickListener {
            soundClick()
        }

        iv_time_screen_off.setOnClickListener {
            timeOutClick()
        }

        iv_brightness.setOnClickListener {
            brightnessClick()
        }

        iv_sync.setOnClickListener {
            syncClick()
        }

        // Receivers are registered once per view here and released in onDestroyView, so the two lists
        // must stay in step.
        registerReceivers()
        // Within this class, mobile data is read only here, once per view.
        checkDataMobile()

        // The switch position and its label both come from preferences, so they match the mode
        // saved the last time it was toggled.
        switch_mode.isChecked = PreferencesUtils.isActiveMode()
        switch_mode.text =getCurrentTitleMode()
        switch_mode.setOnClickListener {
            clickSwichtMode()
        }

    }

    /**
     * Turning the switch on first saves batterySetting as the user mode and then applies the
     * preset, so that turning it off can restore the earlier settings.
     */
    private fun clickSwichtMode() {
        if(switch_mode.isChecked){
            PreferencesUtils.setUserBatteryMode(batterySetting)
            applyCurrentMode()
            PreferencesUtils.setIsActiveMode(true)
        }else{
            applyUserMode()
            PreferencesUtils.setIsActiveMode(false)
        }
        // Timeout has no observer in this class, so it is re-read directly after a mode change.
        // Sync is refreshed here as well.
        initCurrentTimeOut()
        initSync()

    }

    /**
     * Each toggle follows the same order: repaint the icon, call into devices, then flip the flag.
     * The branch is chosen from the model, and wifiStateChangeReceiver later re-reads the real
     * state through initWifi.
     */
    private fun wifiClick() {
        if (batterySetting.wifi) {

            iv_wifi.changeImageToGrey()
            devices.wifiOff(requireContext())
            batterySetting.wifi = false
        } else {
            iv_wifi.changeImageToWhite()
            devices.wifiOn(requireContext())
            batterySetting.wifi = true

        }
    }

    private fun bluetoothClick() {
        if (batterySetting.bluetooth) {

            iv_bluetooth.changeImageToGrey()
            devices.bluetoothOff()
            batterySetting.bluetooth = false
        } else {
            iv_bluetooth.changeImageToWhite()
            devices.bluetoothOn()
            batterySetting.bluetooth = true

        }
    }

    /**
     * The same devices.gps call is made in both branches, without the new value. The flag flips
     * locally, and gpsReceiver later re-reads the provider state through initGps.
     */
    private fun gpsClick() {
        if (batterySetting.gps) {

            iv_gps.changeImageToGrey()

            batterySetting.gps = false
        } else {
            iv_gps.changeImageToWhite()

            batterySetting.gps = true
        }
        devices.gps(requireContext())
    }

    /**
     * Like gpsClick, the flag and icon flip locally and devices.flight is called the same way in
     * either case. receiverAirPLaneMode later re-reads the real state through initAirPlaneMode.
     */
    private fun flightClick() {
        if (batterySetting.flight) {
            iv_flight_mode.changeImageToGrey()

            batterySetting.flight = false
        } else {
            iv_flight_mode.changeImageToWhite()
            batterySetting.flight = true
        }
        devices.flight(requireContext())
    }

    private fun rotationClick() {
        if (batterySetting.rotation) {
            iv_screen_rotation.changeImageToGrey()
            devices.rotationScreenOff(requireContext())
            batterySetting.rotation = false
        } else {
            iv_screen_rotation.changeImageToWhite()

            devices.rotationScreenOn(requireContext())
            batterySetting.rotation = true
        }
    }

    /**
     * Neither batterySetting.data nor the data icon changes here.
     */
    private fun movileDataClick() {
        devices.dataOn(requireContext())
    }

    /**
     * Only paints from batterySetting.data; isDataEnabled is what fills that value.
     */
    private fun updateDateMobile() {
        if (batterySetting.data) {
            iv_data.changeImageToWhite()

        } else {
            iv_data.changeImageToGrey()

        }
    }

    /**
     * Cycles through sound, vibrate, no_sound and back to sound. Any value other than the first
     * two, including no_sound, takes the else branch back to sound.
     */
    private fun soundClick() {
        when (batterySetting.sound) {
            "sound" -> {
                devices.vibrateOn(requireContext())
                batterySetting.sound = "vibrate"
                iv_sound.setImageResource(R.mipmap.ic_vibrate)
                iv_sound.changeImageToWhite()

            }
            "vibrate" -> {
                devices.soundOff(requireContext())
                batterySetting.sound = "no_sound"
                iv_sound.setImageResource(R.mipmap.ic_no_sound)
                iv_sound.changeImageToGrey()

            }
            else -> {
                devices.soundOn(requireContext())
                batterySetting.sound = "sound"
                iv_sound.setImageResource(R.mipmap.ic_sound)
                iv_sound.changeImageToWhite()

            }
        }
    }
    /**
     * The ringer mode is queried separately for each of the three comparisons.
     */
    private fun checkSoundMode() {
        // Any ringer mode other than normal, vibrate and silent leaves the previous sound state
        // unchanged.
        if(devices.getCurrentRingerMode(requireContext()) == AudioManager.RINGER_MODE_NORMAL){
            batterySetting.sound = "sound"
        }
        if(devices.getCurrentRingerMode(requireContext()) == AudioManager.RINGER_MODE_VIBRATE){
            batterySetting.sound = "vibrate"
        }

        if(devices.getCurrentRingerMode(requireContext()) == AudioManager.RINGER_MODE_SILENT){
            batterySetting.sound = "no_sound"

        }
        if(view!=null) {
            updateSound()
        }
    }

    /**
     * Unlike the other update methods, the else branch does more than paint: it calls
     * devices.soundOn and resets the model to sound for any unknown value.
     */
    private fun updateSound() {
        when (batterySetting.sound) {
            "sound" -> {
                iv_sound.setImageResource(R.mipmap.ic_sound)
                iv_sound.changeImageToWhite()

            }
            "vibrate" -> {
                iv_sound.setImageResource(R.mipmap.ic_vibrate)
                iv_sound.changeImageToWhite()

            }
            "no_sound" -> {
                iv_sound.setImageResource(R.mipmap.ic_no_sound)
                iv_sound.changeImageToGrey()

            }
            else -> {
                devices.soundOn(requireContext())
                batterySetting.sound="sound"
                iv_sound.setImageResource(R.mipmap.ic_sound)
                iv_sound.changeImageToWhite()

            }
        }
    }

    /**
     * Steps through 0, 63, 127, 191, 255 and back to 0. A value off those steps, such as 100 set
     * elsewhere, goes straight to 0.
     */
    private fun brightnessClick() {
        when (batterySetting.brightness) {
            0 -> {
                batterySetting.brightness = (maxBrightness * 0.25).toInt()
                devices.brigtnessChange(batterySetting.brightness, requireContext())
            }
            (maxBrightness * 0.25).toInt() -> {
                batterySetting.brightness = (maxBrightness * 0.50).toInt()
                devices.brigtnessChange(batterySetting.brightness, requireContext())
            }
            (maxBrightness * 0.50).toInt() -> {
                batterySetting.brightness = (maxBrightness * 0.75).toInt()
                devices.brigtnessChange(batterySetting.brightness, requireContext())
            }
            (maxBrightness * 0.75).toInt() -> {
                batterySetting.brightness = (maxBrightness * 1)
                devices.brigtnessChange(batterySetting.brightness, requireContext())
            }
            maxBrightness -> {
                batterySetting.brightness = 0
                devices.brigtnessChange(batterySetting.brightness, requireContext())
            }
            else -> {
                batterySetting.brightness = 0
                devices.brigtnessChange(batterySetting.brightness, requireContext())
            }
        }
        if (view != null) {
            brightnessUpdate(batterySetting.brightness)
        }
    }

    /**
     * Maps brightness to one of five icons: 0–61 shows any, 63–124 shows one, 127–188 shows two,
     * 191–254 shows three, and 255 shows four. The band limits truncate, so 62, 125, 126, 189 and
     * 190 fall outside every range; for example, 62 reaches else and shows the any icon.
     */
    private fun brightnessUpdate(brightness:Int) {

        val currentToUpdate = Settings.System.getInt(requireContext().contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS)

        when (brightness) {
            in 0..(maxBrightness * 0.24).toInt() -> {
                iv_brightness.setImageResource(R.mipmap.ic_brightness_any)
            }
            in (maxBrightness * 0.25).toInt()..(maxBrightness * 0.49).toInt() -> {
                iv_brightness.setImageResource(R.mipmap.ic_brightness_one)
            }
            in (maxBrightness * 0.50).toInt()..(maxBrightness * 0.74).toInt() -> {
                iv_brightness.setImageResource(R.mipmap.ic_brightness_two)
            }
            in (maxBrightness * 0.75).toInt() until maxBrightness -> {
                iv_brightness.setImageResource(R.mipmap.ic_brightness_three)
            }
            maxBrightness -> {
                iv_brightness.setImageResource(R.mipmap.ic_brightness_four)
            }
            else -> {
                iv_brightness.setImageResource(R.mipmap.ic_brightness_any)
            }
        }
    }

    /**
     * Cycles the timeout through 15, 30, 60, 120, 300, 600 and back to 15 seconds. The else branch
     * covers 600 and any other value, such as 45 read from the system, and sets 15. The icon is
     * set directly here rather than through updateTimeOut.
     */
    private fun timeOutClick() {
        when (batterySetting.timeout) {
            15 -> {
                batterySetting.timeout = 30
                devices.changeScreenTimeoutIfCan(batterySetting.timeout, requireContext())
                iv_time_screen_off.setImageResource(R.mipmap.ic_30s)
            }
            30 -> {
                batterySetting.timeout = 60
                devices.changeScreenTimeoutIfCan(batterySetting.timeout, requireContext())
                iv_time_screen_off.setImageResource(R.mipmap.ic_1m)
            }
            60 -> {
                batterySetting.timeout = 120
                devices.changeScreenTimeoutIfCan(batterySetting.timeout, requireContext())
                iv_time_screen_off.setImageResource(R.mipmap.ic_2m)
            }
            120 -> {
                batterySetting.timeout = 300
                devices.changeScreenTimeoutIfCan(batterySetting.timeout, requireContext())
                iv_time_screen_off.setImageResource(R.mipmap.ic_5m)
            }
            300 -> {
                batterySetting.timeout = 600
                devices.changeScreenTimeoutIfCan(batterySetting.timeout, requireContext())
                iv_time_screen_off.setImageResource(R.mipmap.ic_10m)
            }
            else -> {
                batterySetting.timeout = 15
                devices.changeScreenTimeoutIfCan(batterySetting.timeout, requireContext())
                iv_time_screen_off.setImageResource(R.mipmap.ic_15s)
            }
        }
    }

    /**
     * Values outside the six steps show the 15s icon while the model keeps the real number.
     */
    private fun updateTimeOut(timeout: Int) {
        when (timeout) {
            15 -> {
                iv_time_screen_off.setImageResource(R.mipmap.ic_15s)
            }
            30 -> {
                iv_time_screen_off.setImageResource(R.mipmap.ic_30s)
            }
            60 -> {
                iv_time_screen_off.setImageResource(R.mipmap.ic_1m)
            }
            120 -> {
                iv_time_screen_off.setImageResource(R.mipmap.ic_2m)
            }
            300 -> {
                iv_time_screen_off.setImageResource(R.mipmap.ic_5m)
            }
            600 -> {
                iv_time_screen_off.setImageResource(R.mipmap.ic_10m)
            }
            else -> {
                iv_time_screen_off.setImageResource(R.mipmap.ic_15s)
            }
        }
    }

    /**
     * Same order as the other toggles: repaint the icon, call into devices, then flip the flag.
     * onStatusChanged later compares the flag with devices.getCurrentSync.
     */
    private fun syncClick() {
        if (batterySetting.sync) {
            iv_sync.changeImageToGrey()
            devices.syncOff()
            batterySetting.sync = false
        } else {
            iv_sync.changeImageToWhite()
            devices.syncOn()
            batterySetting.sync = true
        }
    }

    /**
     * Only paints from batterySetting.sync.
     */
    private fun updateSync() {
        if (batterySetting.sync) {
            iv_sync.changeImageToWhite()
        } else {
            iv_sync.changeImageToGrey()
        }

    }

    /**
     * Does nothing while the fragment is detached, because listener is null then.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * The hosting context must implement OnFragmentInteractionListener, or attaching throws a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }



    /**
     * Handler() takes the Looper of the thread that constructs the fragment, so onChange is
     * delivered on that thread. Any change under the rotation URI re-reads the rotation state.
     */
    private val contentObserver: ContentObserver = object : ContentObserver(Handler()) {

        override fun onChange(selfChange: Boolean) {

            initRotation()

        }
    }


    /**
     * Battery broadcasts can arrive after the view is gone, so the indicator is touched only while
     * a view exists.
     */
    private fun setIndicatorValue(value: Float) {
        if (view != null) {
            circleView.setValueAnimated(value)
        }
    }

    /**
     * The flag is always updated, while the icon is painted only when a view exists. The enable
     * and disable helpers below follow the same pattern.
     */
    private fun bluetoohEnabled() {
        batterySetting.bluetooth = true
        if (view != null) {
            iv_bluetooth.changeImageToWhite()
        }
    }
    private fun bluetoohDisabled() {
        batterySetting.bluetooth = false
        if (view != null) {
            iv_bluetooth.changeImageToGrey()
        }
    }

    private fun airPlaneModeEnabled() {
        if (view != null) {
            iv_flight_mode.changeImageToWhite()
        }
        batterySetting.flight = true

    }
    private fun airPlaneModeDisabled() {
        if (view != null) {
            iv_flight_mode.changeImageToGrey()
        }
        batterySetting.flight = false
    }


    private fun gpsEnabled() {
        if (view != null) {
            iv_gps.changeImageToWhite()
        }
        batterySetting.gps = true

    }
    private fun gpsDisabled() {
        if (view != null) {
            iv_gps.changeImageToGrey()
        }
        batterySetting.gps = false
    }

    private fun wifiEnabled() {
        if (view != null) {
            iv_wifi.changeImageToWhite()
        }
        batterySetting.wifi = true
    }
    private fun wifiDisabled() {
        if (view != null) {
            iv_wifi.changeImageToGrey()
        }
        batterySetting.wifi = false
    }

    private fun rotationEnabled() {
        batterySetting.rotation = true
        if (view != null) {
            iv_screen_rotation.changeImageToWhite()
        }
    }
    private fun rotationDisabled() {
        batterySetting.rotation = false
        if (view != null) {
            iv_screen_rotation.changeImageToGrey()
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering delivers the last level at once.
     * EXTRA_LEVEL goes straight to the indicator, and a missing extra gives 0.
     */
    private val mBatInfoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            try {
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                setIndicatorValue(level.toFloat())
            } catch (io: IOException) {
                Log.e(TAG, "Error al recibir Intent de batteria $io")
            }

        }
    }
    /**
     * requireContext throws IllegalStateException when the fragment is not attached; that case is
     * logged and the model is left unchanged.
     */
    private val brightnessObserver: ContentObserver = object : ContentObserver(
            Handler()) {
        override fun onChange(selfChange: Boolean) {
            try {
                val screenBrightnessCurrent: Int = Settings.System.getInt(requireContext().contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS, 0)
                batterySetting.brightness = screenBrightnessCurrent
                if (view != null) {
                    brightnessUpdate(screenBrightnessCurrent)
                }
            } catch (er: IllegalStateException) {
                Log.e(TAG, "onChange: ", er)
            }
        }
    }

    /**
     * The filter passes only RINGER_MODE_CHANGED_ACTION, and that action re-reads the ringer mode
     * through checkSoundMode.
     */
    private var receiverRingerMode: BroadcastReceiver = object : BroadcastReceiver() {
        @Override
        override fun onReceive(context: Context, intent:Intent) {
            when (intent.action!!.intern()) {
                AudioManager.RINGER_MODE_CHANGED_ACTION -> {
                    checkSoundMode()
                }
            }
        }
    }

    /**
     * Re-reads AIRPLANE_MODE_ON only for ACTION_AIRPLANE_MODE_CHANGED.
     */
    var receiverAirPLaneMode: BroadcastReceiver = object : BroadcastReceiver() {
        @Override
        override fun onReceive(context: Context, intent:Intent) {
            when (intent.action!!.intern()) {
                Intent.ACTION_AIRPLANE_MODE_CHANGED -> {

                    initAirPlaneMode()

                }
            }
        }
    }
    /**
     * Reacts to any delivered intent, since its filter holds only
     * LocationManager.MODE_CHANGED_ACTION.
     */
    private val gpsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @Override
        override fun onReceive(context: Context, intent:Intent) {
            initGps()
        }
    }

    /**
     * Only ACTION_STATE_CHANGED triggers a re-read of the adapter state.
     */
    private val mBluetoothReceivar: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent:Intent) {

            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {

                initBluetooth()
            }
        }
    }

    var wifiStateChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent:Intent) {

            val action = intent.action

            if (action == WifiManager.WIFI_STATE_CHANGED_ACTION) {

                initWifi()
            }
        }
    }

    /**
     * The broadcast registrations go through context?, which skips them when no context exists,
     * while the content observers use requireContext, which throws. At onViewCreated the fragment
     * is attached, so all of them register.
     */
    private fun registerReceivers() {
        this.batteryRegisterReceiver()

        val filterBlue = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        context?.registerReceiver(mBluetoothReceivar, filterBlue)

        val filterWifi = IntentFilter()
        filterWifi.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        context?.registerReceiver(wifiStateChangeReceiver, filterWifi)

        val filterGPS = IntentFilter()
        filterGPS.addAction(LocationManager.MODE_CHANGED_ACTION)
        context?.registerReceiver(gpsReceiver, filterGPS)

        val filterAirPlane = IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        context?.registerReceiver(receiverAirPLaneMode, filterAirPlane)

        // The rotation observer also reports descendant URIs (true), while the brightness observer
        // watches only the exact URI (false).
        requireContext()
            .contentResolver
            .registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                true,contentObserver)
        requireContext()
                .contentResolver
                .registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                        false,brightnessObserver)

        val filterSound = IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION)
        context?.registerReceiver(receiverRingerMode, filterSound)

        // SYNC_OBSERVER_TYPE_SETTINGS reports changes to sync settings, and the returned handle is
        // kept for removal.
        syncStatusHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, this)


    }

    /**
     * Releases the same six broadcast receivers, two content observers and one sync listener that
     * registerReceivers sets up.
     */
    private fun unregisterReceivers(){
        requireContext().unregisterReceiver(mBluetoothReceivar)
        requireContext().unregisterReceiver(wifiStateChangeReceiver)
        requireContext().unregisterReceiver(mBatInfoReceiver)
        requireContext().unregisterReceiver(gpsReceiver)
        requireContext().unregisterReceiver(receiverAirPLaneMode)
        requireContext().unregisterReceiver(receiverRingerMode)

        requireContext().contentResolver.unregisterContentObserver(contentObserver)

        requireContext().contentResolver.unregisterContentObserver(brightnessObserver)

        ContentResolver.removeStatusChangeListener(syncStatusHandle)
    }

    /**
     * Because the battery broadcast is sticky, the indicator gets a value as soon as this
     * registration completes.
     */
    private fun batteryRegisterReceiver(){
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        context?.registerReceiver(mBatInfoReceiver, filter)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {

        /**
         * Builds a fragment with no arguments; all of its state is read from the device once the
         * view exists.
         */
        @JvmStatic
        fun newInstance() = HomeFragment()
    }

    /**
     * Reads the mobile data flag first, then paints the icon if a view exists.
     */
    fun checkDataMobile(){
        isDataEnabled()
        if(view!=null) {
           updateDateMobile()
        }
    }
    /**
     * Any failure of the reflective call is swallowed and leaves batterySetting.data unchanged.
     * getDeclaredMethod searches only the runtime class of the manager, not its superclasses.
     */
    private fun isDataEnabled() {
        val manager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            // getMobileDataEnabled is not public API, so it is called through reflection
            val klass = Class.forName(manager.javaClass.name)
            val method = klass.getDeclaredMethod("getMobileDataEnabled")
            method.setAccessible(true)
            batterySetting.data = method.invoke(manager) as Boolean
        } catch (ignored: Exception) {
        }
    }

    /**
     * Registration happens when the view is created and release happens when it is destroyed, so
     * the receivers stay active while the fragment is paused.
     */
    override fun onDestroyView() {
        // Cleanup runs before super, so the fragment still has its view and context while it
        // unregisters.
        unregisterReceivers()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // On first start, both onViewCreated and onResume run initModel. Later resumes pick up
        // changes with no callback in this class, such as the screen timeout.
        initModel()
    }

    override fun onStatusChanged(which: Int) {
        // initSync runs only when the flag differs from the device, and each callback is logged
        // either way.
        if (batterySetting.sync != devices.getCurrentSync()){
            initSync()
        }
        Log.i("--->", "sync cambio "+batterySetting.sync )
    }

    /**
     * Removes double quotes from the stored mode name and maps the three known keys to localized
     * strings. Any other name is shown as stored; for example, a stored value of "x" in quotes
     * becomes x.
     */
    private fun getCurrentTitleMode(): String {
        var title = PreferencesUtils.getBatteryMode().replace("\"","")
        if (title  == KeyPreferences.PREF_KEY_SAVING_MODE.value){
            title = getString(R.string.saving_mode)
        }
        else if (title == KeyPreferences.PREF_KEY_SLEEP_MODE.value){
            title = getString(R.string.sleep_mode)
        }
        else if (title == KeyPreferences.PREF_KEY_CUSTOM_MODE.value){
            title = getString(R.string.custom_mode)
        }
       return title
    }


}

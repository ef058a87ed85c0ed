/*
 * Shows live battery data: the charge level on the cv_charging gauge, plus charging status, health
 * and temperature as text. onViewCreated runs init, which zeroes the gauge, disables seeking,
 * records the plug state and registers two receivers for ACTION_BATTERY_CHANGED. It then animates
 * the gauge to 10 until the sticky battery broadcast delivers the real level. mBatInfoReceiver
 * drives the gauge, and receiverConnect maps status and health codes to strings and writes the
 * temperature. Both receivers stay registered until onDestroy.
 */
package com.solrino.keepbattery.ui.charging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solrino.keepbattery.R
import kotlinx.android.synthetic.main.fragment_charging.view.*
import java.io.IOException

class ChargingFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = ChargingFragment()
    }

    private val TAG: String = javaClass.simpleName
    private var isConnected = false
    /**
     * registerChargingReceiver recreates it if null and adds ACTION_BATTERY_CHANGED to it on every
     * call.
     */
    private var intentFilter: IntentFilter? = IntentFilter()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_charging, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
        setIndicatorValue(10F)
    }

    private fun init() {
        isConnected = isConnected(requireContext())
        // view is non-null here because init is called only from onViewCreated.
        view!!.cv_charging.setValue(0F)
        view!!.cv_charging.setSeekModeEnabled(false)
        // Transmitir.
        registerReceivers()
    }

    private fun setIndicatorValue(value: Float) {
        view?.let {
            // Receivers stay registered until onDestroy, so a broadcast can arrive with no view;
            // in that case the update is skipped.
            it.cv_charging.setValueAnimated(value)
        }
    }

    private fun registerReceivers() {
        batteryRegisterReceiver()
        registerChargingReceiver()
    }

    private fun batteryRegisterReceiver() {
        // When the fragment is detached, context is null and no registration happens.
        context?.registerReceiver(mBatInfoReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    private fun unregisterReceivers() {
        // requireContext throws if the fragment is detached, and unregisterReceiver throws for a
        // receiver that was not registered, so both receivers must have been registered by
        // registerReceivers.
        requireContext().unregisterReceiver(mBatInfoReceiver)
        requireContext().unregisterReceiver(receiverConnect)
    }

    private fun registerChargingReceiver() {
        if (intentFilter == null)
            intentFilter = IntentFilter()
        intentFilter!!.addAction(Intent.ACTION_BATTERY_CHANGED)
        context?.registerReceiver(receiverConnect, IntentFilter(intentFilter))
    }

    override fun onDestroy() {
        unregisterReceivers()
        super.onDestroy()
    }

    private var receiverConnect: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, i: Intent) {
            // A missing extra defaults to 0, which matches no case in checkBatteruStatus, so the
            // status text is left unchanged.
            val status: Int = i.getIntExtra(BatteryManager.EXTRA_STATUS, 0)
            checkBatteruStatus(status)
            val health: Int = i.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
            batteryHealth(health)
            val temp: Int = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
            // EXTRA_TEMPERATURE is in tenths of a degree, so 305 becomes 30 because integer
            // division truncates.
            batteryTemp(temp / 10)
        }
    }


    private val mBatInfoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            try {
                // The raw level is passed without dividing by EXTRA_SCALE, so the gauge shows a
                // percent only when the scale is 100.
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                setIndicatorValue(level.toFloat())
            } catch (e: IOException) {
                Log.e(TAG, "Error al recibir Intent de batteria $e")
            }
        }
    }

    private fun batteryHealth(health: Int) {
        // Health codes not listed here, such as BATTERY_HEALTH_COLD, leave the previous text in
        // place.
        when (health) {
            BatteryManager.BATTERY_HEALTH_UNKNOWN -> printHealtBattery(getString(R.string.unknown))
            BatteryManager.BATTERY_HEALTH_DEAD -> printHealtBattery(getString(R.string.dead))

            BatteryManager.BATTERY_HEALTH_GOOD -> printHealtBattery(getString(R.string.goot))
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> printHealtBattery(getString(R.string.overheat))

            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> printHealtBattery(
                getString(
                    R.string.over_voltage
                )
            )
            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> printHealtBattery(
                getString(
                    R.string.unspecified_failure
                )
            )
        }
    }


    private fun batteryTemp(temp: Int) {
        // For example, 30 is shown as " 30 °C".
        view!!.tv_temperature.text = " $temp °C"
    }

    private fun printHealtBattery(health: String) {
        view!!.tv_status_battery.text = health
    }

    private fun checkBatteruStatus(status: Int) {
        when (status) {
            BatteryManager.BATTERY_STATUS_UNKNOWN -> printStatus(getString(R.string.unknown))
            BatteryManager.BATTERY_STATUS_CHARGING -> printStatus(getString(R.string.charging))
            BatteryManager.BATTERY_STATUS_DISCHARGING -> printStatus(getString(R.string.discharging))

            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> printStatus(getString(R.string.not_charging))

            BatteryManager.BATTERY_STATUS_FULL -> printStatus(getString(R.string.full))
        }
    }

    private fun printStatus(status: String) {
        // The charging-status text is written into tv_time_battery.
        view!!.tv_time_battery.text = status
    }

    private fun calculateBatteryTime() {
    }

    private fun isConnected(context: Context): Boolean {
        // Registering with a null receiver only returns the current sticky battery intent and
        // registers nothing.
        val batteryStatus = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        // The default of -1 covers a missing extra and makes the result false; only AC, USB or
        // wireless plug values give true.
        val chargePlug = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        return chargePlug == BatteryManager.BATTERY_PLUGGED_AC || chargePlug == BatteryManager.BATTERY_PLUGGED_USB ||
                chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS
    }
}

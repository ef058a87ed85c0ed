/*
 * Checks that the charging tab shows the battery broadcast's status, health, temperature and
 * level, and updates them when a new broadcast arrives.
 */
package com.solrino.keepbattery.ui.charging

import android.os.BatteryManager
import android.widget.TextView
import at.grabner.circleprogress.CircleProgressView
import com.solrino.keepbattery.R
import com.solrino.keepbattery.givePhoneState
import com.solrino.keepbattery.openTab
import com.solrino.keepbattery.sendBattery
import com.solrino.keepbattery.startMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChargingFragmentTest {

    @Test
    fun showsStatusHealthAndTemperatureFromBatteryBroadcast() {
        givePhoneState()
        val activity = startMainActivity()
        activity.openTab(R.id.charging_navView)
        // givePhoneState's broadcast reports charging.
        assertEquals("Charging", activity.findViewById<TextView>(R.id.tv_time_battery).text.toString())

        sendBattery(40, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT)
        // Lets the receiver handle the new sticky broadcast on the main looper.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("Discharging", activity.findViewById<TextView>(R.id.tv_time_battery).text.toString())
        assertEquals("Overheat", activity.findViewById<TextView>(R.id.tv_status_battery).text.toString())
        // The broadcast sends 287 tenths of a degree and the screen shows 28, so the tenths are
        // dropped rather than rounded.
        assertEquals(" 28 °C", activity.findViewById<TextView>(R.id.tv_temperature).text.toString())
        // Level 40 on a scale of 100 puts the ring at 40.
        assertEquals(40f, activity.findViewById<CircleProgressView>(R.id.cv_charging).value)
    }
}

/*
 * Groups helpers for swapping fragments, dimming image views, opening the system app-details
 * screen, showing a custom dialog and applying a saved battery profile. applyBatteryMode is the
 * only public way into the profile code. It calls seven private setters in a fixed order, and each
 * setter builds a fresh DevicesFunction and hands it one field of the BatterySaveModel. Nothing is
 * kept between calls, so every helper relies on the Activity or Context the caller passes in.
 */
package com.solrino.keepbattery.Utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.solrino.keepbattery.ui.models.BatterySaveModel

object Utils {

    fun cambiarFragments(
        fragment: Fragment,
        fragmentManager: FragmentManager,
        contenedor: Int
    ) {
        // replace drops whatever fragment is in the container and adds the new one.
        // commitAllowingStateLoss still commits after the activity has saved its state, where
        // commit() would throw, but the change can be lost if the activity is later restored.
        fragmentManager.beginTransaction()
            .replace(contenedor, fragment).commitAllowingStateLoss()
    }


    /**
     * Greying only lowers the view's opacity to half and leaves the drawable untouched, so
     * changeImageToWhite undoes it by setting alpha back to 1.
     */
    fun ImageView.changeImageToGrey() {
        alpha = 0.5f
    }

    fun ImageView.changeImageToWhite() {
        alpha = 1f
    }


    fun openAnotherAppInfo(mActivity: Activity, packageName: String){
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The "package:" URI names the app whose details screen should open, e.g.
        // "package:com.example.app".
        val uri = Uri.parse("package:$packageName")
        intent.data = uri
        mActivity.startActivity(intent)
    }

    fun showDialog(layout: Int, activity: Activity): AlertDialog {
        // With a null parent and attachToRoot false, the view is only created here; the dialog
        // takes ownership of it through setView.
        val dialogView =
            activity.layoutInflater.inflate(layout, null, false)
        val builder = AlertDialog.Builder(activity)
            .setView(dialogView)
        val alertDialog = builder.create()
        // A transparent window background lets the inflated layout draw its own shape instead of
        // the default dialog frame; `!!` throws if the window is null.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is already on screen when it is returned, so the caller can find views in it
        // or dismiss it.
        alertDialog.show()
        return alertDialog
    }


    /**
     * The steps run in this order and nothing here catches errors, so an exception in one setter
     * skips all the setters after it.
     */
    fun applyBatteryMode(context: Context, batterySetting: BatterySaveModel){
        setWifi(context, batterySetting)
        setBluetooth(context, batterySetting)
        setRotation(context, batterySetting)
        setSound(context, batterySetting)
        setBrightness(context, batterySetting)
        setTimeOut(context, batterySetting)
        setSync(context, batterySetting)


    }

    private fun setWifi(context: Context, batterySetting: BatterySaveModel){
        val function = DevicesFunction()
        if (batterySetting.wifi){
            function.wifiOn(context)
        }else{
            function.wifiOff(context)
        }
    }

    private fun setBluetooth(context: Context, batterySetting: BatterySaveModel){
        val function = DevicesFunction()
        // The Bluetooth and sync calls take no Context, unlike the other setters.
        if (batterySetting.bluetooth){
            function.bluetoothOn()
        }else{
            function.bluetoothOff()
        }
    }

    private fun setRotation(context: Context, batterySetting: BatterySaveModel){
        val function = DevicesFunction()
        if (batterySetting.rotation){
            function.rotationScreenOn(context)
        }else{
            function.rotationScreenOff(context)
        }
    }

    private fun setSound(context: Context, batterySetting: BatterySaveModel){
        val function = DevicesFunction()
        // Any value other than the three known strings, including a misspelling, falls back to
        // soundOn, just as "sound" does.
        when(batterySetting.sound){
            "vibrate" -> function.vibrateOn(context)
            "no_sound" -> function.soundOff(context)
            "sound" -> function.soundOn(context)
            else -> function.soundOn(context)
        }
    }

    private fun setBrightness(context: Context, batterySetting: BatterySaveModel){
        val function = DevicesFunction()
        // The stored brightness value is passed through unchanged.
        function.brigtnessChange(batterySetting.brightness, context)
    }

    private fun setTimeOut(context: Context, batterySetting: BatterySaveModel){
        val function = DevicesFunction()
        // The stored timeout value is passed through unchanged.
        function.changeScreenTimeoutIfCan(batterySetting.timeout, context)
    }

    private fun setSync(context: Context, batterySetting: BatterySaveModel){
        val function = DevicesFunction()
        if (batterySetting.sync){
            function.syncOn()
        }else{
            function.syncOff()
        }
    }

    private fun testCrashLytics(){
        throw RuntimeException("Test Crash")
    }


}

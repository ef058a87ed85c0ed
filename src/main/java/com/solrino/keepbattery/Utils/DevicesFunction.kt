/*
 * Changes device settings on request: it switches Wi-Fi, Bluetooth, master sync, ringer mode,
 * auto-rotation, brightness and screen timeout directly, and opens system settings screens for
 * location, airplane mode and mobile data. From Android M, writes to Settings.System are made only
 * when canWrite is true. When it is false, PermissionRequest opens the screen where the user
 * grants that access, and the requested change is dropped rather than retried. Ringer changes from
 * M likewise need notification policy access, which is requested the same way. The class keeps no
 * state besides its log tag.
 */
package com.solrino.keepbattery.Utils

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.provider.Settings.System
import android.util.Log

class DevicesFunction {


    /**
     * Log tag taken from the simple class name, so "DevicesFunction" here.
     */
    val TAG = this.javaClass.simpleName

    /**
     * WifiManager comes from the application context, and the Boolean returned by setWifiEnabled
     * is discarded, so a change the system refuses goes unreported.
     */
    fun wifiOn(context: Context) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.setWifiEnabled(true)
    }

    fun wifiOff(context: Context) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.setWifiEnabled(false)
    }

    /**
     * Only opens the location settings screen; the user makes the change there.
     */
    fun gps(context: Context) {
        val myIntet = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        context.startActivity(myIntet)
    }


    fun flight(context: Context) {
        val intent = Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
        context.startActivity(intent)
    }

    /**
     * Opens a screen where the user turns mobile data on, without changing it directly. From P the
     * network operator settings are shown. Before P the Settings app's data usage activity is
     * addressed by its explicit component name. NEW_TASK lets this start from a non-Activity
     * context, and a missing activity is only logged.
     */
    fun dataOn(context: Context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(this)
                }
            else Intent(Intent.ACTION_MAIN).apply {
                component =
                    ComponentName("com.android.settings", "com.android.settings.Settings\$DataUsageSummaryActivity")
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(this)
            }
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "dataOn: Data on activity not found", e)
        }
    }

    fun airPlaneMode(context: Context) {
        // An ordinary app may neither send the airplane mode broadcast, which the system protects,
        // nor write the setting, so the airplane mode settings screen is opened instead.
        flight(context)
    }

    /**
     * mode is an AudioManager ringer mode: RINGER_MODE_SILENT, RINGER_MODE_VIBRATE or
     * RINGER_MODE_NORMAL. From M the mode is set only with notification policy access. Without it,
     * the access screen opens and the mode stays unchanged, so the caller must call again after
     * the grant. A SecurityException from the setter is logged, not rethrown.
     */
    fun soundChangeMode(context: Context, mode: Int) {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val notificationManager =
            context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (notificationManager.isNotificationPolicyAccessGranted) {
                try {
                    audio.ringerMode = mode
                } catch (e: SecurityException) {
                    Log.e(TAG, "Error de seguridad al tratar de cambiar el sonido  " + e)
                }

            } else {
                PermissionRequest().notificationPolicyPermission(context)
            }

        } else {
            try {
                audio.ringerMode = mode

            } catch (e: SecurityException) {
                Log.e(TAG, "Error de seguridad al tratar de cambiar el sonido  " + e)
            }
        }
    }

    /**
     * Returns one of the RINGER_MODE constants; after a successful soundChangeMode it equals the
     * mode passed there.
     */
    fun getCurrentRingerMode(context: Context): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.ringerMode
    }

    fun soundOff(context: Context) {
        soundChangeMode(context, AudioManager.RINGER_MODE_SILENT)
    }

    fun soundOn(context: Context) {
        soundChangeMode(context, AudioManager.RINGER_MODE_NORMAL)
    }

    fun vibrateOn(context: Context) {
        soundChangeMode(context, AudioManager.RINGER_MODE_VIBRATE)
    }

    /**
     * From M the write happens only when canWrite is true. Before M the first putInt is itself the
     * check: it returns true once 1 is stored, and the branch below then stores 1 again. A false
     * result leads to writeSettingPermission, which throws NotImplementedError below M.
     */
    fun rotationScreenOn(context: Context) {
        val isWriteSetting =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.System.canWrite(context) else Settings.System.putInt(
                context.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                1
            )

        if (isWriteSetting) {
            Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        } else {
            PermissionRequest().writeSettingPermission(context)
        }
    }

    /**
     * Same flow as rotationScreenOn, but with 0, which turns auto-rotation off.
     */
    fun rotationScreenOff(context: Context) {
        val isWriteSetting =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.System.canWrite(context) else Settings.System.putInt(
                context.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                0
            )

        if (isWriteSetting) {
            Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        } else {
            PermissionRequest().writeSettingPermission(context)
        }
    }

    fun vibrateTouchScreenOn() {
    }

    fun vibrateTouchScreenOff() {
    }


    fun bluetoothOn() {
        manageBluetooth(true)
    }

    fun bluetoothOff() {
        manageBluetooth(false)
    }

    /**
     * Sets brightness 0, the bottom of the 0 to 255 scale used by SCREEN_BRIGHTNESS.
     */
    fun brigtnessMin(context: Context, cResolver: ContentResolver) {
        brigtnessChange(0, context)

    }

    /**
     * brightness is written unchanged to SCREEN_BRIGHTNESS, so 128 is about half of 255. Before M
     * no permission check is made. Exceptions from the level write are caught and logged, but the
     * mode write above the try is not covered.
     */
    fun brigtnessChange(brightness: Int, context: Context) {
        Log.i("--->", " entra ")
        val isWriteSetting = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.System.canWrite(context) else true
        if (isWriteSetting) {
            // Automatic brightness is switched to manual first, so the level written below is the
            // one the screen uses instead of a value the system adjusts.
            System.putInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
            try {
                // LOLLIPOP_MR1 is the level just below M, so this repeats the canWrite check above
                // using the application context.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (System.canWrite(context.applicationContext)) {
                        brigtnessControl(brightness, context)
                    } else {
                        Log.i("--->", "Brillo: no tiene los permisos de write setting")
                    }
                } else {
                    brigtnessControl(brightness, context)
                }

            } catch (e: Exception) {
                Log.e("--->", "Error al cambiar brillo: ", e)
            }
        } else {
            PermissionRequest().writeSettingPermission(context)
        }

    }

    /**
     * Writes the level with no range check; it is called only from brigtnessChange after write
     * access is confirmed.
     */
    private fun brigtnessControl(brightness: Int, context: Context) {
        System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness)
    }


    fun syncOn() {
        manageSyncronization(true)
    }

    fun syncOff() {
        manageSyncronization(false)
    }

    /**
     * False turns off auto-sync for all accounts;
     * true lets each application manage its own sync settings.
     */
    fun manageSyncronization(bool: Boolean) {
        ContentResolver.setMasterSyncAutomatically(bool)
    }

    /**
     * Reads the same device-wide flag that manageSyncronization sets.
     */
    fun getCurrentSync(): Boolean {
        return ContentResolver.getMasterSyncAutomatically()
    }


    /**
     * Before M, write access is assumed. Without access the timeout stays unchanged and only the
     * permission screen opens.
     */
    fun changeScreenTimeoutIfCan(screenOffTimeout: Int, context: Context) {
        val isWriteSetting = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.System.canWrite(context) else true
        if (isWriteSetting) {
            pantallaEspera(screenOffTimeout, context)
        } else {
            PermissionRequest().writeSettingPermission(context)
        }


    }

    /**
     *  @param screenOffTimeout screen timeout in seconds: 15, 30, 60, 120, 300 or 600
     *
     *  The value is written to the system in milliseconds
     *  (15000, 30000, 60000, 120000, 300000, 600000);
     *  any other value falls back to 120000.
     */
    fun pantallaEspera(screenOffTimeout: Int, context: Context) {

        // This covers any value not matched below; for example, 45 matches no branch and leaves
        // two minutes.
        var timeOut = 120000

        when (screenOffTimeout) {
            15 -> timeOut = 15000
            30 -> timeOut = 30000
            60 -> timeOut = 60000
            120 -> timeOut = 120000
            300 -> timeOut = 300000
            600 -> timeOut = 600000
        }

        try {
            // Only IllegalArgumentException is caught here; other failures, such as a
            // SecurityException without write access, reach the caller.
            System.putInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, timeOut)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "pantallaEspera: error en el valor asignado a la pantalla de espera", e)
        }

    }

    /**
     * getDefaultAdapter returns null on a device without Bluetooth, so the call on it throws
     * NullPointerException, which is caught and logged. The results of enable and disable are
     * ignored, so the caller cannot tell whether the radio changed state.
     */
    fun manageBluetooth(bool: Boolean) {
        try {
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bool) {
                mBluetoothAdapter.enable()
            } else {
                mBluetoothAdapter.disable()
            }
        } catch (e: NullPointerException) {
            Log.e(TAG, "manageBluetooth: no se pudo inicializar el adaptador de bluetooth", e)
        }


    }

    /**
     * A missing setting reads as 0 and reports false; only a stored 1 counts as rotation on.
     */
    fun isRotationEnabled(context: Context): Boolean {
        val rotation =
            Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
        Log.i("--->", "Rotation is $rotation")
        return rotation

    }
}

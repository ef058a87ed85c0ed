/*
 * Sends the user to the system screens that grant write access to system settings and notification
 * policy access, both of which DevicesFunction needs before changing settings or the ringer mode.
 * Each method opens its screen only when the access is missing. Neither waits for the user's
 * answer, so callers must check the access again afterwards.
 */
package com.solrino.keepbattery.Utils

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

class PermissionRequest {

    val TAG = this.javaClass.simpleName

    /**
     * From M, missing access opens ACTION_MANAGE_WRITE_SETTINGS, and any failure to start that
     * screen is logged. If access is already held, a dialog says so instead. Below M this always
     * throws NotImplementedError, so callers must not reach it there.
     */
    fun writeSettingPermission(context: Context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    // NEW_TASK lets the screen start from a non-Activity context such as the
                    // application context.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    ContextCompat.startActivity(context, intent, null)
                } catch (e: Exception) {
                    Log.e(TAG, " ERROR AL INTENTAR writeSettingPermission " + e)
                }
            } else {
                val alertDialog = AlertDialog.Builder(context).create()
                alertDialog.setMessage("You have system write settings permission now.")
                alertDialog.show()
            }
        } else {
            throw NotImplementedError("An operation is not implemented: VERSION.SDK_INT < M")
        }

    }

    /**
     * Does nothing below M or when access is already held, since there is then nothing to grant.
     */
    fun notificationPolicyPermission(context: Context) {
        val notificationMgr =
                context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!notificationMgr.isNotificationPolicyAccessGranted) {
                try {
                    val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Log.e(TAG, " ERROR AL INTENTAR isNotificationPolicyAccessGranted " + e)
                }
            }
        }
    }

}

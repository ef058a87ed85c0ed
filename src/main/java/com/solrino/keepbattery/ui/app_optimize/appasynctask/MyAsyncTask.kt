/*
 * Loads the user apps that are installed, not stopped and not system apps on a background thread,
 * then passes them to a listener on the UI thread. AsyncTask fixes the order: onPreExecute shows
 * loading, doInBackground fills listApps, and onPostExecute hides loading and hands over that
 * list.
 */
package com.solrino.keepbattery.ui.app_optimize.appasynctask

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import com.solrino.keepbattery.R
import com.solrino.keepbattery.ui.models.AppInfo
import java.net.URL

public class MyAsyncTask(
    private val listener: appDeleteInterface,
    val context: Context
) : AsyncTask<URL, Int, Long>() {

    /**
     * It is written on the worker thread and read in onPostExecute, which AsyncTask runs only
     * after doInBackground returns.
     */
    private lateinit var listApps: MutableList<AppInfo>

    override fun doInBackground(vararg p0: URL?): Long {
        // This posts onProgressUpdate to the UI thread, which does not use the value.
        publishProgress(-1)
        listApps = getActiveApps(context)
        return 0L
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate()
    }

    override fun onPostExecute(result: Long?) {
        listener.hideLoading()
        listener.updateRecyclerList(listApps)
        super.onPostExecute(result)
    }

    override fun onPreExecute() {
        listener.showLoading()
        super.onPreExecute()
    }

    fun getActiveApps(context: Context): MutableList<AppInfo> {

        val activeApp = mutableListOf<AppInfo>()
        val placeholderIcon = context.resources.getDrawable(R.drawable.ic_home_black_24dp)
        // Placeholder entry, removed again before returning
        activeApp.add(AppInfo("nombre", "", placeholderIcon!!))
        for (pkgInfo in context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
            // An app is kept only when both the FLAG_STOPPED and FLAG_SYSTEM bits are clear, so an
            // app with FLAG_SYSTEM set is skipped even while running.
            if (!isSTOPPED(pkgInfo) && !isSYSTEM(pkgInfo)) {
                val packageName: String = pkgInfo.packageName
                val nameApp = getApplicationLabel(context, pkgInfo.packageName)
                val drawable: Drawable = context.packageManager.getApplicationIcon(
                    pkgInfo.packageName
                )
                activeApp.add(AppInfo(nameApp.toString(), packageName, drawable))
            }
        }
        // The placeholder is always at index 0, so removing it leaves exactly the apps that passed
        // the filter, or an empty list.
        activeApp.removeAt(0)
        return activeApp
    }

    //Check whether particular installed application in device is active/inactive
    private fun isSTOPPED(pkgInfo: ApplicationInfo): Boolean {
        return pkgInfo.flags and ApplicationInfo.FLAG_STOPPED != 0
    }

    private fun isSYSTEM(pkgInfo: ApplicationInfo): Boolean {
        return pkgInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }

    /**
     * It rescans every installed app and keeps the label of the last entry whose package name
     * matches, returning null when none matches.
     */
    fun getApplicationLabel(context: Context, packageName: String): String? {
        val packageManager = context.packageManager
        var applicationLabel: String? = null
        val appsList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        val size: Int = appsList.count()
        var i = 0
        while (i < size) {
            if (appsList[i].packageName == packageName) {
                applicationLabel =
                    packageManager.getApplicationLabel(appsList[i]).toString()
            }
            i++
        }
        return applicationLabel
    }

    /**
     * Each callback runs on the UI thread: showLoading first, then hideLoading followed by
     * updateRecyclerList.
     */
    interface appDeleteInterface {
        fun updateRecyclerList(appList: List<AppInfo>)
        fun showLoading()
        fun hideLoading()
    }

}

/*
 * Checks that the apps tab lists only launched user apps and opens an app's details screen on a
 * tap. Besides Notes from givePhoneState, a system app and a stopped app are installed and must be
 * left out. The app itself, Keep Battery, is expected in the list.
 */
package com.solrino.keepbattery.ui.app_optimize

import android.content.pm.ApplicationInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrino.keepbattery.R
import com.solrino.keepbattery.givePhoneState
import com.solrino.keepbattery.installApp
import com.solrino.keepbattery.openTab
import com.solrino.keepbattery.startMainActivity
import com.solrino.keepbattery.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloseAppsFragmentTest {

    @Test
    fun listsLaunchedUserAppsAndOpensTheirDetails() {
        givePhoneState()
        installApp("com.example.system", "System app", ApplicationInfo.FLAG_SYSTEM)
        installApp("com.example.stopped", "Stopped app", ApplicationInfo.FLAG_STOPPED)
        val activity = startMainActivity()
        activity.openTab(R.id.apps_navView)
        val list = activity.findViewById<RecyclerView>(R.id.rv_apps)
        // The list is filled by background work, and a null adapter counts as 0 until it is set.
        // Example: an adapter with two rows gives 2 > 0 and ends the wait.
        waitUntil { list.adapter?.itemCount ?: 0 > 0 }
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.spin_kit).visibility)

        // Reads the rows laid out as children, which here are both rows.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        val names = rows.map { it.findViewById<TextView>(R.id.tv_name).text.toString() }
        assertEquals(listOf("Keep Battery", "Notes"), names.sorted())

        // The details intent names the tapped app as a package: URI.
        rows[names.indexOf("Notes")].performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.example.notes"), intent.data)
    }
}

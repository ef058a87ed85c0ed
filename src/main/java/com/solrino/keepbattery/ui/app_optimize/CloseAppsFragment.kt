/*
 * Shows a list of AppInfo rows that is reloaded on every resume. Each time, a new MyAsyncTask is
 * created and run, with this fragment passed in as its appDeleteInterface listener. Through that
 * interface the fragment shows or hides the spin_kit loading view and, when it gets a non-empty
 * list, binds rv_apps to the shared mAdapter. Views are reached through Kotlin synthetic
 * properties, which are null when the view is absent, and that is the reason for the null checks.
 */
package com.solrino.keepbattery.ui.app_optimize

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.solrino.keepbattery.R
import com.solrino.keepbattery.ui.app_optimize.appasynctask.MyAsyncTask
import com.solrino.keepbattery.ui.models.AppInfo

import kotlinx.android.synthetic.main.close_apps_fragment.*

class CloseAppsFragment : Fragment(), MyAsyncTask.appDeleteInterface {

    val TAG = this.javaClass.simpleName
    // Assigned in onResume, so reading it before the first resume throws.
    lateinit var mMyAsyncTask: MyAsyncTask
    // One adapter lives for the whole fragment and is given new data on every reload.
    val mAdapter: RecyclerAdapter = RecyclerAdapter()




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.close_apps_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }



    override fun onResume() {
        super.onResume()
        // A new task is needed on each resume because an AsyncTask instance can be executed only
        // once.
        mMyAsyncTask = MyAsyncTask(this, requireContext())
        mMyAsyncTask.execute()
    }

    fun setUpRecyclerView(list: List<AppInfo>) {

        rv_apps.setHasFixedSize(true)
        rv_apps.layoutManager = LinearLayoutManager(requireContext())
        // Hands the new list, context and activity to the adapter before it is attached to the
        // RecyclerView.
        mAdapter.RecyclerAdapter(list, requireContext(), requireActivity())
        rv_apps.adapter = mAdapter
    }


    override fun showLoading() {
        // spin_kit is null when the fragment's view is not there, so a late callback does nothing
        // instead of crashing.
        if (spin_kit != null){
        spin_kit.visibility = View.VISIBLE }

    }

    override fun hideLoading() {
        if (spin_kit != null){
        spin_kit.visibility = View.GONE }

    }

    override fun updateRecyclerList(list: List<AppInfo>) {
        // An empty list keeps the current rows, and a null rv_apps means the view is gone.
        if (list.isNotEmpty() && rv_apps != null){
            setUpRecyclerView(list)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = CloseAppsFragment()
    }
}

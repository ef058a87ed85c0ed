/*
 * Feeds the app rows of a RecyclerView. A call to RecyclerAdapter(...) swaps in a new list and
 * activity, then redraws every row. Each row is inflated from item_app and bound with its AppInfo
 * and the activity.
 */
package com.solrino.keepbattery.ui.app_optimize

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solrino.keepbattery.R
import com.solrino.keepbattery.ui.models.AppInfo

class RecyclerAdapter : RecyclerView.Adapter<ViewHolder>() {

    private var list: List<AppInfo> = emptyList()
    /**
     * lateinit, so it is set only by RecyclerAdapter(...). Before that call the default list is
     * empty, so no row is bound and the field is never read.
     */
    private lateinit var activity: Activity

    /**
     * Refills the adapter; the activity opens each row's app details screen.
     */
    fun RecyclerAdapter(list: List<AppInfo>, context: Context, activity: Activity) {
        this.list = list
        this.activity = activity
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position], activity)
    }

    override fun getItemCount(): Int = list.size
}

/*
 * Holds the views of one app row and fills them from an AppInfo. Tapping the row opens the system
 * app-details screen for that package through Utils.openAnotherAppInfo. The views are looked up
 * once per holder and reused on every bind.
 */
package com.solrino.keepbattery.ui.app_optimize

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.solrino.keepbattery.R
import com.solrino.keepbattery.Utils.Utils
import com.solrino.keepbattery.ui.models.AppInfo

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val name: TextView = view.findViewById(R.id.tv_name)
    val imv_icon_app: ImageView = view.findViewById(R.id.imv_icon_app)
    val cl_app: ConstraintLayout = view.findViewById(R.id.cl_app)


    fun bind(mAppInfo: AppInfo, activity: Activity){

        imv_icon_app.setImageDrawable(mAppInfo.image)
        // The listener is replaced on each bind, so a recycled row opens the package it now shows.
        cl_app.setOnClickListener {

            Utils.openAnotherAppInfo(activity, mAppInfo.packageName)
        }
        name.text = mAppInfo.name
    }
}

/*
 * A static screen for the More tab that only inflates fragment_more. It keeps no state, so
 * newInstance and a system-recreated instance show the same view.
 */
package com.solrino.keepbattery.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solrino.keepbattery.R

class MoreFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    companion object {
        @JvmStatic
        fun newInstance() = MoreFragment()
    }
}

/*
 * Inflates fragment_splash and holds no state, so a fresh instance from newInstance and one
 * recreated by the system show the same thing.
 */
package com.solrino.keepbattery.ui.splash

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solrino.keepbattery.R

/**
 * Shown by MainActivity for its first 3 s, before Home replaces it.
 */
class SplashFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    /**
     * Declared for a host to implement; nothing in this class calls it.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance() = SplashFragment()
    }
}

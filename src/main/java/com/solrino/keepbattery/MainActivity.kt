/*
 * Hosts a bottom-navigation screen over one fragment container, showing a splash first and
 * switching to the home screen after a delay. onCreate wires the navigation, starts the splash,
 * initializes preferences and then sets up the interstitial and rewarded video ads. Every tab
 * selection passes through advertisings, which on every third selection shows a rewarded video, or
 * an interstitial when no video is loaded. On Android M and later, a dialog asks for
 * notification-policy access. Its accept button requests that access and raises a flag, so the
 * next onResume goes on to request write-settings permission. The rewarded ad is paused, resumed
 * and destroyed along with the activity.
 */
package com.solrino.keepbattery

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solrino.keepbattery.Utils.PermissionRequest
import com.solrino.keepbattery.Utils.PreferencesUtils
import com.solrino.keepbattery.Utils.Utils
import com.solrino.keepbattery.ui.app_optimize.CloseAppsFragment
import com.solrino.keepbattery.ui.charging.ChargingFragment
import com.solrino.keepbattery.ui.home.HomeFragment
import com.solrino.keepbattery.ui.modes.ModeFragment
import com.solrino.keepbattery.ui.more.MoreFragment
import com.solrino.keepbattery.ui.splash.SplashFragment

class MainActivity : AppCompatActivity(), SplashFragment.OnFragmentInteractionListener,
        HomeFragment.OnFragmentInteractionListener, RewardedVideoAdListener{

    private lateinit var  navView :BottomNavigationView
    /**
     * Counts tab selections since the last ad. advertisings keeps it in the range 0 to 2 between
     * calls.
     */
    private var interCounter = 0
    private val manager = supportFragmentManager
    /**
     * Both ad fields are assigned in publicidad during onCreate, so the lifecycle callbacks below
     * can use them.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var mRewardedVideoAd: RewardedVideoAd
    /**
     * Set by requestAllPermissions and consumed by the next onResume, so the write-settings
     * request follows the notification-policy request instead of running at the same time.
     */
    private var fisrtOnPause = false
    /**
     * Starts as a HomeFragment that is never attached, so onWindowFocusChanged never sees null.
     * Showing home replaces it, while other tabs leave it pointing at the last home instance.
     */
    private var currentFragment : HomeFragment = HomeFragment()
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. It is
     * kept as a field so onDestroy can drop the pending splash task.
     */
    private val splashHandler = Handler()

    /**
     * navView must be found before initBottomNavitagion and begingFragment, because both use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navView = findViewById(R.id.nav_view)
        initBottomNavitagion()
        begingFragment()
        initPreference()
        publicidad()
    }

    /**
     * Initializes the ads SDK, starts the first interstitial load, then registers the rewarded
     * instance before loading it. loadRewardedVideoAd reads the lateinit field, so it must come
     * after showInitialiceVideo.
     */
    fun publicidad(){
        //inicializando el id de la applicacio
        MobileAds.initialize(this,resources.getString(R.string.admobs_app_id))
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = resources.getString(R.string.admobs_ad_unit_id_interstitial)
        val request = AdRequest.Builder().build()
        mInterstitialAd.loadAd(request)

        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded(){
                mInterstitialAd.isLoaded
            }
        }

        showInitialiceVideo()
        loadRewardedVideoAd()
    }

    /**
     * A new load is requested whether or not an ad was shown, so a later call can find one ready.
     */
    private fun showIntersticial(){
        if (mInterstitialAd.isLoaded)
            mInterstitialAd.show()
        val request = AdRequest.Builder().build()
        mInterstitialAd.loadAd(request)
    }

    /**
     * Shows nothing. It only obtains the rewarded video instance and makes this activity its
     * listener.
     */
    private fun showInitialiceVideo(){
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd.rewardedVideoAdListener= this
    }

    private fun showVideo(){
        if (mRewardedVideoAd.isLoaded){
            mRewardedVideoAd.show()
        }else{
            showIntersticial()
        }


    }

    private fun initPreference(){
        PreferencesUtils.init(applicationContext)
    }

    private fun initBottomNavitagion(){

        // Returning true marks the tapped item as selected. Unknown ids fall through to false,
        // leaving the selection unchanged.
        navView.setOnNavigationItemSelectedListener{

            when(it.itemId){
                R.id.navigation_home ->{
                    // The new instance is stored so focus checks target the home fragment that is
                    // on screen.
                    currentFragment = HomeFragment.newInstance()
                    Utils.cambiarFragments(currentFragment,manager,R.id.container)
                    advertisings()
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.apps_navView -> {
                    Utils.cambiarFragments(CloseAppsFragment.newInstance(),manager,R.id.container)
                    advertisings()
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.charging_navView -> {
                    Utils.cambiarFragments(ChargingFragment.newInstance(),manager,R.id.container)
                    advertisings()
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.modes_navView -> {
                    Utils.cambiarFragments(ModeFragment.newInstance(),manager,R.id.container)
                    advertisings()
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.more_navView -> {
                    Utils.cambiarFragments(MoreFragment.newInstance(),manager,R.id.container)
                    advertisings()
                    return@setOnNavigationItemSelectedListener true
                }
            }

            false
        }

    }


    private fun begingFragment(){
        // The navigation bar and banner are hidden while the splash shows. The delayed task below
        // makes the navigation visible again.
        navView.visibility= View.GONE
        findViewById<AdView>(R.id.mAdView).visibility = View.GONE
        Utils.cambiarFragments(SplashFragment.newInstance(),manager,R.id.container)

        // The splash stays for 3000 ms before Home replaces it. Only then do the bottom navigation
        // and the notification-policy check run, so the permission dialog never covers the splash.
        // onDestroy cancels it, so it never runs on a destroyed activity.
        splashHandler.postDelayed({
            try{
                currentFragment = HomeFragment.newInstance()
                Utils.cambiarFragments(currentFragment,manager,R.id.container)
                navView.visibility= View.VISIBLE
                val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // isNotificationPolicyAccessGranted only exists from API 23, so older devices skip
                // the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!mNotificationManager.isNotificationPolicyAccessGranted)
                        showDialog(R.layout.basic_dialog,getString(R.string.permission_message))

                }

            } catch (e: ArrayIndexOutOfBoundsException){
                Log.e("MainActivity", "onViewCreated:  error capturado" , e)
            }

        },3000)

    }

    /**
     * Each time the window regains focus, the home fragment rechecks mobile data. The check is
     * skipped while the held fragment has no view.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Log.i("--->" , " focus changed " + hasFocus)

        if (currentFragment.view!=null && hasFocus){
            currentFragment.checkDataMobile()
        }
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onFragmentInteraction(uri: Uri) {
    }

    // Every third navigation shows an ad
    fun advertisings(){
        interCounter++

        if (interCounter ==3)
            showVideo()
        if (interCounter> 2){
            interCounter = 0
        }

    }

    private fun loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getString(R.string.boniticado_oficial),
                AdRequest.Builder().build() )
    }

    /**
     * Reloading on close means the next third selection can find a rewarded video ready, instead
     * of falling back to the interstitial.
     */
    override fun onRewardedVideoAdClosed() {
        loadRewardedVideoAd()
    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdLoaded() {
    }

    override fun onRewardedVideoAdOpened() {
    }

    override fun onRewardedVideoCompleted() {

    }

    override fun onRewardedVideoStarted() {
    }

    override fun onRewarded(p0: RewardItem?) {
    }

    override fun onRewardedVideoAdFailedToLoad(p0: Int) {
    }

    /**
     * The rewarded ad follows the activity lifecycle: paused here, resumed in onResume and
     * destroyed in onDestroy.
     */
    override fun onPause() {
        super.onPause()
        mRewardedVideoAd.pause(this)
    }

    override fun onResume() {
        super.onResume()
        mRewardedVideoAd.resume(this)
        // The flag is cleared after the check, so write-settings is requested only on the first
        // resume after the dialog was accepted.
        if (fisrtOnPause)
            requestPermissionWriteSetting()

        fisrtOnPause = false
    }

    override fun onDestroy() {
        super.onDestroy()
        splashHandler.removeCallbacksAndMessages(null)
        mRewardedVideoAd.destroy(this)
    }

    /**
     * Reached only from the dialog's accept button.
     */
    private fun requestAllPermissions(){
        val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!mNotificationManager.isNotificationPolicyAccessGranted)
                PermissionRequest().notificationPolicyPermission(applicationContext)
        }


        // Set even when access is already granted, so the next resume still checks write-settings
        // permission.
        fisrtOnPause = true
    }

    private fun requestPermissionWriteSetting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite is also an API 23 call.
            if (!Settings.System.canWrite(applicationContext))
                PermissionRequest().writeSettingPermission(applicationContext)
        }
    }

    /**
     * Does nothing once the activity is finishing. A null text leaves the layout's own text in
     * tv_text.
     */
    private fun showDialog(layout: Int, text: String?) {
        if (!isFinishing) {
            val view = layoutInflater.inflate(layout, null)

            val dialog = AlertDialog.Builder(this)
                    .setView(view)
                    .create()

            // The transparent window background lets the inflated layout supply the dialog's look.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()


            text?.let { view.findViewById<TextView>(R.id.tv_text).text = it }

            // Closing the dialog any other way dismisses it without requesting permissions.
            view.findViewById<TextView>(R.id.tv_aceptar).setOnClickListener {
                dialog.dismiss()

                requestAllPermissions()
            }

        }

    }


}

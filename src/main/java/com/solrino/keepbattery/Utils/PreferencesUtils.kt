/*
 * Stores the app's battery mode settings in one private SharedPreferences file named after this
 * object, PreferencesUtils. init must run before any other call, because every accessor
 * dereferences the preferences with !!, and an earlier call throws NullPointerException. Strings
 * and BatterySaveModel values are saved as Gson JSON under KeyPreferences keys, and each getter
 * returns a fixed default when its key is absent. Writes use apply, which updates memory at once
 * and saves to disk in the background.
 */
package com.solrino.keepbattery.Utils

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solrino.keepbattery.ui.models.BatterySaveModel

object PreferencesUtils {

    private var mSharedPref: SharedPreferences? = null
    private val TAG = PreferencesUtils::class.java.simpleName

    fun init(context: Context) {
        // Later init calls keep the first instance, so only the first context passed opens the
        // file.
        if (mSharedPref == null)
            mSharedPref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
    }

    /**
     * Removes every stored key, so each getter falls back to its default afterwards.
     */
    fun clearPreference() {
        mSharedPref!!.edit().clear().apply()
    }

    fun clearSinglePreference(key: String) {
        mSharedPref!!.edit().remove(key).apply()
    }

    fun setBatteryMode(modeActive: String) {
        val gson = Gson()
        // Gson turns a String into a JSON string literal, so abc is stored as "abc" with the
        // quotes.
        val json = gson.toJson(modeActive)
        val editor = mSharedPref!!.edit()
        editor.putString(KeyPreferences.PREF_KEY_MODE_ACTIVE.value, json.toString())
        editor.apply()
    }

    /**
     * Returns the stored text without parsing it; an absent or empty entry yields the
     * PREF_KEY_SAVING_MODE name.
     */
    fun getBatteryMode(): String {
        val gson = Gson()
        val json: String? =
                mSharedPref!!.getString(KeyPreferences.PREF_KEY_MODE_ACTIVE.value, KeyPreferences.PREF_KEY_SAVING_MODE.value)
        return if (json.isNullOrEmpty()) KeyPreferences.PREF_KEY_SAVING_MODE.value else json
    }

    fun setBatteryModeList(apkList: List<BatterySaveModel>) {
        val gson = Gson()
        val json = gson.toJson(apkList)
        val editor = mSharedPref!!.edit()
        editor.putString(KeyPreferences.PREF_KEY_MODE_BATTERY_LIST.value, json.toString())
        editor.apply()
    }

    /**
     * An absent or empty entry yields an empty list. The TypeToken carries the element type, so
     * Gson builds BatterySaveModel items rather than generic maps.
     */
    fun getBatteryModeList(): List<BatterySaveModel> {
        val gson = Gson()
        val json = mSharedPref!!.getString(KeyPreferences.PREF_KEY_MODE_BATTERY_LIST.value, "")
        return if (json.isNullOrEmpty()) emptyList()
        else gson.fromJson(json, object : TypeToken<List<BatterySaveModel>>() {}.type)
    }

    fun setBrigthnessPercent(percent: Int) {
        val editor = mSharedPref!!.edit()
        editor.putInt(KeyPreferences.PREF_KEY_CUSTOM_PERCENT.value, percent)
        editor.apply()
    }

    fun getBrigthnessPercent(): Int {
        // Returns 0 until setBrigthnessPercent stores a value.
        return mSharedPref!!.getInt(KeyPreferences.PREF_KEY_CUSTOM_PERCENT.value, 0)
    }

    fun setCurrentBatteryMode(currentBatteryMode: BatterySaveModel) {
        val gson = Gson()
        val json = gson.toJson(currentBatteryMode)
        val editor = mSharedPref!!.edit()
        editor.putString(KeyPreferences.PREF_KEY_CURRENT_ACTIVE_MODE.value, json.toString())
        editor.apply()
    }

    /**
     * Without a saved entry this returns a fixed model: every switch off, sound "vibrate", timeout
     * 15, brightness 64 and sync off. A new object is built on each call, so changing it does not
     * alter what is stored.
     */
    fun getCurrentBatteryMode(): BatterySaveModel {

        var currentBatterySaveModel = BatterySaveModel(
                wifi = false,
                data = false,
                flight = false,
                gps = false,
                rotation = false,
                bluetooth = false,
                sound = "vibrate",
                timeout = 15,
                brightness = 64,
                sync = false
        )
        val gson = Gson()
        val json: String? = mSharedPref!!.getString(KeyPreferences.PREF_KEY_CURRENT_ACTIVE_MODE.value, "")

        if (!json.isNullOrEmpty()) {
            currentBatterySaveModel = gson.fromJson(json, object : TypeToken<BatterySaveModel>() {}.type)
        }
        return currentBatterySaveModel
    }

    fun setUserBatteryMode(currentBatteryMode: BatterySaveModel) {
        val gson = Gson()
        val json = gson.toJson(currentBatteryMode)
        val editor = mSharedPref!!.edit()
        editor.putString(KeyPreferences.PREF_KEY_CURRENT_USER_MODE.value, json.toString())
        editor.apply()
    }

    /**
     * Uses the same defaults and parsing as getCurrentBatteryMode, but reads the key that
     * setUserBatteryMode writes.
     */
    fun getUserBatteryMode(): BatterySaveModel {
        var currentBatterySaveModel = BatterySaveModel(
                wifi = false,
                data = false,
                flight = false,
                gps = false,
                rotation = false,
                bluetooth = false,
                sound = "vibrate",
                timeout = 15,
                brightness = 64,
                sync = false
        )
        val gson = Gson()
        val json: String? = mSharedPref!!.getString(KeyPreferences.PREF_KEY_CURRENT_USER_MODE.value, "")
        if (!json.isNullOrEmpty()) {
            currentBatterySaveModel = gson.fromJson(json, object : TypeToken<BatterySaveModel>() {}.type)
        }
        return currentBatterySaveModel
    }

    fun setIsActiveMode(isActive: Boolean) {
        val editor = mSharedPref!!.edit()
        editor.putBoolean(KeyPreferences.PREF_KEY_IS_ACTIVE_MODE.value, isActive)
        editor.apply()
    }

    /**
     * Returns false until setIsActiveMode stores a value.
     */
    fun isActiveMode():Boolean{
        return mSharedPref!!.getBoolean(KeyPreferences.PREF_KEY_IS_ACTIVE_MODE.value, false)
    }
}

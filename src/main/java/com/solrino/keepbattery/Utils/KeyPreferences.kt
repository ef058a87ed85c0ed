/*
 * Lists the SharedPreferences keys that PreferencesUtils reads and writes; each value repeats its
 * constant's name.
 */
package com.solrino.keepbattery.Utils

enum class KeyPreferences(val value: String) {
    PREF_KEY_MODE_BATTERY_LIST("PREF_KEY_MODE_BATTERY_LIST"),
    PREF_KEY_MODE_ACTIVE("PREF_KEY_MODE_ACTIVE"),
    /**
     * Also used as a value: getBatteryMode returns this name when no mode is stored.
     */
    PREF_KEY_SAVING_MODE("PREF_KEY_SAVING_MODE"),
    PREF_KEY_SLEEP_MODE("PREF_KEY_SLEEP_MODE"),
    PREF_KEY_CUSTOM_MODE("PREF_KEY_CUSTOM_MODE"),
    PREF_KEY_CUSTOM_PERCENT("PREF_KEY_CUSTOM_PERCENT"),
    PREF_KEY_CURRENT_ACTIVE_MODE("PREF_KEY_CURRENT_ACTIVE_MODE"),
    PREF_KEY_CURRENT_USER_MODE("PREF_KEY_CURRENT_USER_MODE"),
    PREF_KEY_IS_ACTIVE_MODE("PREF_KEY_IS_ACTIVE_MODE")
}

package com.solrino.keepbattery.ui.models

/**
 * One set of device settings, stored as JSON by PreferencesUtils. sound is "sound", "vibrate" or
 * "no_sound", timeout is in seconds and brightness in 0..255. The defaults are the sleep mode.
 */
data class BatterySaveModel(
    var wifi: Boolean = false,
    var bluetooth: Boolean = false,
    var data: Boolean = false,
    var gps: Boolean = false,
    var rotation: Boolean = false,
    var flight: Boolean = false,
    var sound: String = "no_sound",
    var timeout: Int = 15,
    var brightness: Int = 0,
    var sync: Boolean = false
)

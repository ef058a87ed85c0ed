/*
 * One installed app as a row shows it: label, package name and icon.
 */
package com.solrino.keepbattery.ui.models

import android.graphics.drawable.Drawable

class AppInfo(val name: String, val packageName: String, val image: Drawable)

/*
 * Sets an activity's orientation: landscape on screens 600dp or more in smallest width, portrait
 * otherwise.
 */
package com.draritro.yecircle

import android.app.Activity
import android.content.pm.ActivityInfo

/**
 * The smallest width does not change with rotation, so a device stays classified the same way when
 * turned.
 */
fun Activity.isV4Pad(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

fun Activity.enforceV4DeviceOrientation() {
    val target = if (isV4Pad()) {
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    } else {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    // Skips the assignment when the requested orientation already matches.
    if (requestedOrientation != target) requestedOrientation = target
}

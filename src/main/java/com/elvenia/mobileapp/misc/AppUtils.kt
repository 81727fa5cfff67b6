/*
 * Reports whether the running API level meets a minimum and whether the screen is landscape.
 */
package com.elvenia.mobileapp.misc

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Resources
import android.os.Build

object AppUtils {
    fun atLeast(version: Int) = Build.VERSION.SDK_INT >= version
    fun isLandscape(): Boolean {
        // System resources, so no Context is needed.
        val orientation = Resources.getSystem().configuration.orientation
        return orientation == ORIENTATION_LANDSCAPE
    }
}

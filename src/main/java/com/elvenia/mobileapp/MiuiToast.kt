/*
 * Shows a message through a system status-bar toast when XiaomiUtils.isHyperOS holds and the SDK
 * is at least TIRAMISU, and through a standard Toast when those checks fail or the system call
 * does not go through. It uses the application context, so callers need no activity.
 */
package com.elvenia.mobileapp

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import com.elvenia.mobileapp.misc.AppUtils
import com.elvenia.mobileapp.misc.XiaomiUtils
import com.elvenia.mobileapp.misc.miuiStrongToast.data.Left
import com.elvenia.mobileapp.misc.miuiStrongToast.data.StrongToastBean
import com.elvenia.mobileapp.misc.miuiStrongToast.data.TextParams
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Shows [text] for about [duration] ms: as a HyperOS strong toast on HyperOS, else as a Toast.
 */
fun showExtToast(text: String, duration: Long) {
    // Without an application context the message is dropped.
    val context = MyApplication.getAppContext() ?: return
    if (XiaomiUtils.isHyperOS && AppUtils.atLeast(Build.VERSION_CODES.TIRAMISU) &&
        sendStrongToast(context, text, duration)
    ) return
    // A Toast has only two lengths, so duration picks one: 3000 gives LENGTH_LONG, while 2000 or
    // less gives LENGTH_SHORT.
    Toast.makeText(context, text, if (duration > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}

/**
 * Returns true only when the reflective call completed; any exception, such as a missing method,
 * returns false so the caller falls back to a Toast.
 */
private fun sendStrongToast(context: Context, text: String, duration: Long): Boolean {
    return try {
        val bean = StrongToastBean(left = Left(textParams = TextParams(text = text, textColor = -1)))
        val bundle = Bundle().apply {
            putString("package_name", context.packageName)
            putString("strong_toast_category", "text_bitmap")
            // The text parameters travel as a JSON string built from StrongToastBean by
            // kotlinx.serialization.
            putString("param", Json.encodeToString(bean))
            putLong("duration", duration)
        }
        // No status-bar service means no strong toast.
        val service = context.getSystemService(Context.STATUS_BAR_SERVICE) ?: return false
        // setStatus is found by reflection with an int, String, Bundle signature and called with 1
        // and the strong_toast_action name.
        service.javaClass.getMethod("setStatus", Int::class.javaPrimitiveType, String::class.java, Bundle::class.java)
            .invoke(service, 1, "strong_toast_action", bundle)
        true
    } catch (e: Exception) {
        false
    }
}

/*
 * Exposes the stored scale to JavaScript as the ElveniaAppScale module. getScaleAsync returns the
 * current percent, and setScaleAndReloadAsync saves a new percent and relaunches the app so the
 * scale is read again at startup. Preferences are reached through the application context of the
 * React context.
 */
package expo.modules.bandbbsappscale

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.exception.CurrentActivityNotFoundException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.system.exitProcess

class AppScaleModule : Module() {
  private val context: Context
    get() = requireNotNull(appContext.reactContext).applicationContext

  /**
   * Returns null when the package has no launch intent; CLEAR_TOP makes the relaunch reuse the
   * existing launcher activity instead of stacking a new one on top.
   */
  private fun createRestartIntent(activity: Activity): Intent? {
    return activity.packageManager
      .getLaunchIntentForPackage(activity.packageName)
      ?.apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
  }

  override fun definition() = ModuleDefinition {
    Name("ElveniaAppScale")

    AsyncFunction("getScaleAsync") {
      AppScaleManager.getScalePercent(context)
    }

    // The activity and restart intent are obtained before saving, so a missing activity or launch
    // intent fails without changing the stored scale.
    AsyncFunction("setScaleAndReloadAsync") { scalePercent: Int ->
      val activity = appContext.currentActivity
        ?: throw CurrentActivityNotFoundException()
      val restartIntent = createRestartIntent(activity)
        ?: throw IllegalStateException("Failed to create app restart intent.")
      if (!AppScaleManager.saveScale(context, scalePercent)) {
        throw IllegalStateException("Failed to persist app scale.")
      }

      // Relaunch the app and end the current process after a short delay.
      Handler(Looper.getMainLooper()).postDelayed({
        // finishAffinity closes this task's activities, and exitProcess then ends the process.
        activity.startActivity(restartIntent)
        activity.finishAffinity()
        exitProcess(0)
      }, 250)
    }
  }
}

/*
 * Scales the whole app's UI density by a factor kept in shared preferences and clamped to 0.7–1.2.
 * The factor multiplies the system display's density and DPI. wrapBaseContext builds a context
 * whose configuration carries the new DPI and rescaled dp sizes, and applyStoredScale patches an
 * existing Resources in place. updateDisplayMetrics hands scaled window and screen metrics to
 * React Native's DisplayMetricsHolder. saveScale only persists a percent, so it takes effect when
 * one of these methods next reads the stored value.
 */
package expo.modules.bandbbsappscale

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.WebView
import com.facebook.react.uimanager.DisplayMetricsHolder
import kotlin.math.roundToInt

object AppScaleManager {
  private const val PREFS_NAME = "AppPrefs"
  private const val SCALE_KEY = "app_density_scale"
  private const val DEFAULT_SCALE = 0.9f

  /**
   * Percent values that saveScale accepts; readScale's wider 0.7–1.2 clamp applies to whatever is
   * actually stored.
   */
  private val supportedScales = setOf(80, 85, 90, 95, 100)

  /**
   * Scales the system display's DPI rather than the current resources' DPI, so repeated calls
   * don't compound; e.g. 440 dpi at 0.9 gives 396. Never returns less than 1.
   */
  private fun computeDpi(scale: Float): Int {
    val baseDpi = Resources.getSystem().displayMetrics.densityDpi
    return (baseDpi * scale).roundToInt().coerceAtLeast(1)
  }

  /**
   * Returns false and leaves configuration untouched when it already has targetDpi. Otherwise dp
   * sizes are multiplied by old/new DPI so they cover the same pixels: 400 dp wide at 440 dpi
   * moved to 396 dpi becomes 444 dp.
   */
  private fun updateConfigurationDpi(configuration: Configuration, targetDpi: Int): Boolean {
    // A non-positive density, as in an undefined configuration, falls back to the system display's
    // DPI.
    val baseDpi = configuration.densityDpi
      .takeIf { it > 0 }
      ?: Resources.getSystem().displayMetrics.densityDpi
    if (baseDpi == targetDpi) return false

    val ratio = baseDpi.toFloat() / targetDpi.toFloat()
    if (configuration.screenWidthDp != Configuration.SCREEN_WIDTH_DP_UNDEFINED) {
      configuration.screenWidthDp = (configuration.screenWidthDp * ratio).roundToInt()
    }
    if (configuration.screenHeightDp != Configuration.SCREEN_HEIGHT_DP_UNDEFINED) {
      configuration.screenHeightDp = (configuration.screenHeightDp * ratio).roundToInt()
    }
    if (configuration.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
      configuration.smallestScreenWidthDp = (configuration.smallestScreenWidthDp * ratio).roundToInt()
    }
    configuration.densityDpi = targetDpi
    return true
  }

  private fun applyDensity(metrics: DisplayMetrics, scale: Float) {
    val baseMetrics = Resources.getSystem().displayMetrics
    val targetDensity = baseMetrics.density * scale
    // Keeps the system font-size ratio, so scaledDensity becomes the scaled density times that
    // ratio; the guard avoids dividing by zero.
    val fontScale = if (baseMetrics.density == 0f) {
      1f
    } else {
      baseMetrics.scaledDensity / baseMetrics.density
    }
    metrics.density = targetDensity
    metrics.scaledDensity = targetDensity * fontScale
    metrics.densityDpi = computeDpi(scale)
  }

  private fun readScale(context: Context): Float {
    val value = context
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getFloat(SCALE_KEY, DEFAULT_SCALE)
    // NaN or infinite stored values fall back to the default; any other value is clamped to
    // 0.7–1.2.
    return if (value.isFinite()) value.coerceIn(0.7f, 1.2f) else DEFAULT_SCALE
  }

  private fun applyResourcesScale(resources: Resources, scale: Float) {
    val targetDpi = computeDpi(scale)
    val currentMetrics = resources.displayMetrics
    // Pixel sizes are saved here and written back after updateConfiguration, so only the density
    // fields change.
    val widthPixels = currentMetrics.widthPixels
    val heightPixels = currentMetrics.heightPixels
    val configuration = Configuration(resources.configuration)
    val configChanged = updateConfigurationDpi(configuration, targetDpi)
    val targetMetrics = DisplayMetrics().apply {
      setTo(currentMetrics)
      applyDensity(this, scale)
    }

    // Skips the update when the configuration and all density fields already match the target.
    if (
      configChanged ||
      currentMetrics.density != targetMetrics.density ||
      currentMetrics.scaledDensity != targetMetrics.scaledDensity ||
      currentMetrics.densityDpi != targetMetrics.densityDpi
    ) {
      @Suppress("DEPRECATION")
      resources.updateConfiguration(configuration, currentMetrics)
      // Density is applied again after updateConfiguration, since that call may overwrite the
      // metrics with values derived from the configuration.
      resources.displayMetrics.apply {
        this.widthPixels = widthPixels
        this.heightPixels = heightPixels
        applyDensity(this, scale)
      }
    }
  }

  /**
   * When the DPI must change, returns a new configuration context with the base pixel size copied
   * in and its resources scaled. Otherwise it scales the base context's resources in place and
   * returns the same context.
   */
  @JvmStatic
  fun wrapBaseContext(baseContext: Context): Context {
    val scale = readScale(baseContext)
    val targetDpi = computeDpi(scale)
    val currentMetrics = baseContext.resources.displayMetrics
    val configuration = Configuration(baseContext.resources.configuration)
    return if (updateConfigurationDpi(configuration, targetDpi)) {
      baseContext.createConfigurationContext(configuration).apply {
        resources.displayMetrics.apply {
          widthPixels = currentMetrics.widthPixels
          heightPixels = currentMetrics.heightPixels
        }
        applyResourcesScale(resources, scale)
      }
    } else {
      applyResourcesScale(baseContext.resources, scale)
      baseContext
    }
  }

  /**
   * Builds two scaled metric sets for React Native. Window metrics come from the activity's
   * current window bounds on API 30+ and from resources otherwise. Real screen metrics come from
   * the display, falling back to the window size if that call throws.
   */
  @JvmStatic
  fun updateDisplayMetrics(context: Context) {
    val scale = readScale(context)

    val defaultMetrics = DisplayMetrics().apply {
      setTo(context.resources.displayMetrics)
      if (context is Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val bounds: Rect = context
          .getSystemService(WindowManager::class.java)
          .currentWindowMetrics
          .bounds
        widthPixels = bounds.width()
        heightPixels = bounds.height()
      }
    }
    applyDensity(defaultMetrics, scale)

    val realMetrics = DisplayMetrics().apply {
      setTo(context.resources.displayMetrics)
    }
    try {
      @Suppress("DEPRECATION")
      (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay
        .getRealMetrics(realMetrics)
    } catch (_: Exception) {
      realMetrics.widthPixels = defaultMetrics.widthPixels
      realMetrics.heightPixels = defaultMetrics.heightPixels
    }
    applyDensity(realMetrics, scale)

    DisplayMetricsHolder.setWindowDisplayMetrics(defaultMetrics)
    DisplayMetricsHolder.setScreenDisplayMetrics(realMetrics)
  }

  /**
   * Patches the given context's resources in place with the stored scale, without creating a new
   * context.
   */
  @JvmStatic
  fun applyStoredScale(context: Context) {
    applyResourcesScale(context.resources, readScale(context))
  }

  /**
   * Stored factor as a whole percent, e.g. 0.9 gives 90.
   */
  @JvmStatic
  fun getScalePercent(context: Context): Int {
    return (readScale(context) * 100).roundToInt()
  }

  /**
   * Throws IllegalArgumentException for percents outside supportedScales. It returns commit()'s
   * result, which writes synchronously, so callers know whether the value was stored.
   */
  @JvmStatic
  fun saveScale(context: Context, scalePercent: Int): Boolean {
    require(scalePercent in supportedScales) { "Unsupported app scale: $scalePercent" }
    return context
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putFloat(SCALE_KEY, scalePercent / 100f)
      .commit()
  }

  /**
   * Initial zoom is density as a percent: a density of 2.625 gives 263, clamped to 25–500.
   * textZoom is fixed at 100 so text size follows only this zoom.
   */
  @JvmStatic
  fun applyWebViewZoom(webView: WebView) {
    val density = webView.resources.displayMetrics.density
    val initialScale = (density * 100f).roundToInt().coerceIn(25, 500)
    webView.settings.apply {
      textZoom = 100
    }
    webView.setInitialScale(initialScale)
  }
}

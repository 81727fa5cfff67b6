/*
 * Stores one density factor in the "AppPrefs" preferences, clamps it to 0.70–1.20 (default 0.90),
 * and derives a target DPI from the system display metrics times that factor. `wrapContext` builds
 * a context whose configuration carries that DPI, and `applyToResources` then overwrites the
 * resources' `DisplayMetrics` to match. After `saveDensityScale` changes the value,
 * `applyToActivityContext` reapplies it to a live context. `applyToWebView` pins text zoom and
 * sets the initial zoom from the scaled density.
 */
package com.elvenia.mobileapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.webkit.WebView;

/**
 * Applies one user-adjustable density setting to the whole app.
 *
 * WebView text zoom is fixed at 100%, while DisplayMetrics.density is scaled
 * so that the native UI scales proportionally.
 */
public final class AppDpiScaler {
    /**
     * Limits and default for the stored factor; `clampScale` enforces them on every read and
     * write.
     */
    private static final float MIN_APP_DENSITY_SCALE = 0.70f;
    private static final float MAX_APP_DENSITY_SCALE = 1.20f;
    private static final float DEFAULT_APP_DENSITY_SCALE = 0.90f;

    private static final String PREFS_NAME = "AppPrefs";
    private static final String KEY_APP_DENSITY_SCALE = "app_density_scale";

    private AppDpiScaler() {
    }

    /**
     * Returns a configuration-based context with the scaled density DPI.
     */
    public static Context wrapContext(Context base) {
        // The scale is always applied to `Resources.getSystem()` metrics rather than the base
        // context's, so wrapping an already scaled context does not compound. For example, 440 dpi
        // at 0.90 gives 396.
        float scale = getDensityScale(base);
        int targetDpi = getTargetDensityDpi(scale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // Even when the DPI already matches, density and scaledDensity are still patched, because
        // those fields are not compared here.
        if (configuration.densityDpi == targetDpi) {
            applyToResources(base.getResources(), scale);
            return base;
        }

        configuration.densityDpi = targetDpi;
        Context wrapped = base.createConfigurationContext(configuration);
        applyToResources(wrapped.getResources(), scale);
        return wrapped;
    }

    /**
     * Keeps the currently attached Activity updated after a runtime preference change.
     */
    public static void applyToActivityContext(Context context) {
        applyToResources(context.getResources(), getDensityScale(context));
    }

    public static void applyToWebView(WebView webView) {
        webView.getSettings().setTextZoom(100);
        // Uses the already scaled density of the WebView's resources. For example, a density of
        // 2.475 gives 248 percent.
        int initialScale = Math.round(100f * webView.getResources().getDisplayMetrics().density);
        // Clamp to the range 25..500.
        initialScale = Math.max(25, Math.min(500, initialScale));
        webView.setInitialScale(initialScale);
    }

    public static float getDensityScale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Any stored value is passed through `clampScale`, so an out-of-range or non-finite
        // preference never reaches the metrics.
        return clampScale(prefs.getFloat(KEY_APP_DENSITY_SCALE, DEFAULT_APP_DENSITY_SCALE));
    }

    public static boolean saveDensityScale(Context context, float scale) {
        float clamped = clampScale(scale);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Saves the clamped value, not the raw argument. `commit` writes synchronously and returns
        // whether the write succeeded.
        return prefs.edit().putFloat(KEY_APP_DENSITY_SCALE, clamped).commit();
    }

    private static float clampScale(float value) {
        // Checked first because `Math.max` and `Math.min` pass NaN through unchanged, so a NaN
        // would otherwise escape the clamp.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return DEFAULT_APP_DENSITY_SCALE;
        }
        return Math.max(MIN_APP_DENSITY_SCALE, Math.min(MAX_APP_DENSITY_SCALE, value));
    }

    private static int getTargetDensityDpi(float scale) {
        int systemDensityDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        // The floor of 1 keeps a very small product from rounding to 0 DPI.
        return Math.max(1, Math.round(systemDensityDpi * scale));
    }

    private static void applyToResources(Resources resources, float scale) {
        DisplayMetrics systemMetrics = Resources.getSystem().getDisplayMetrics();
        float density = systemMetrics.density * scale;
        // Keeps the user's system font-size ratio on top of the scaled density; a zero system
        // density falls back to a ratio of 1 to avoid dividing by zero.
        float fontScale = systemMetrics.density == 0f
                ? 1f
                : systemMetrics.scaledDensity / systemMetrics.density;
        float scaledDensity = density * fontScale;
        int densityDpi = Math.max(1, Math.round(systemMetrics.densityDpi * scale));

        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Exact float comparison works here because every call computes these values the same way
        // from the same system metrics.
        if (metrics.density == density
                && metrics.scaledDensity == scaledDensity
                && metrics.densityDpi == densityDpi) {
            return;
        }

        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.densityDpi = densityDpi;
        // `updateConfiguration` recomputes the metrics from the configuration, so the scaled
        // fields are written after it and would be lost if written before.
        resources.updateConfiguration(configuration, metrics);
        metrics = resources.getDisplayMetrics();
        metrics.density = density;
        metrics.scaledDensity = scaledDensity;
        metrics.densityDpi = densityDpi;
    }
}

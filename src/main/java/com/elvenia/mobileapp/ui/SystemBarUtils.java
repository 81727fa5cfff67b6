/*
 * Returns the status bar height in pixels, taking the decor view's current window insets first and
 * otherwise the platform's status_bar_height dimension resource.
 */
package com.elvenia.mobileapp.ui;

import android.content.Context;
import android.view.Window;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Status bar height in px, also usable in onCreate before any window insets have arrived.
 */
public class SystemBarUtils {

    public static int getStatusBarHeight(Window window, Context context) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(window.getDecorView());
        if (insets != null) {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            // A zero top inset, as before the first insets are dispatched, falls through to the
            // resource lookup.
            if (top > 0) {
                return top;
            }
        }
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Yields 0 when the platform defines no such resource.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}

package com.elvenia.mobileapp;

import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Waits for work the app hands to background threads, and reads what a screen shows. */
public class TestUtil {

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the ten seconds. Each round runs what background threads posted
        // to the main looper, then sleeps to let them go on.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            java.lang.Thread.sleep(50);
        }
        // One more idle runs even when the condition already held, so results posted at that
        // moment still run. waitFor(() -> true) therefore idles exactly once.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts of the visible TextViews below view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // GONE or INVISIBLE views and all their children are skipped, and TextView subclasses such
        // as Button count as text.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The visible view below root that shows exactly this text. */
    public static View viewWithText(View root, String text) {
        // The search is depth-first, so the first match in child order wins. It returns null when
        // no visible view matches.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs action with System.exit trapped (the app's restart ends the process); the exit status asked for, or null. */
    @SuppressWarnings("removal")
    public static Integer exitStatus(Runnable action) {
        // A one-element array lets the anonymous manager record the status.
        Integer[] status = {null};
        SecurityManager old = System.getSecurityManager();
        // Setting a SecurityManager needs a JVM that still allows it at run time.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is granted, so the action runs as usual.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int code) {
                status[0] = code;
                // Throwing stops the exit and unwinds the action with the status already recorded.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // The unwinding exception is swallowed only when an exit was asked for. Any other
            // failure propagates.
            if (status[0] == null) throw e;
        } finally {
            // The old manager comes back even when the action throws.
            System.setSecurityManager(old);
        }
        return status[0];
    }

    /** Robolectric's WebView never calls back here; Android calls back on the main thread once cleared. */
    @Implements(WebView.class)
    public static class ShadowCertClearingWebView extends ShadowWebView {
        @Implementation
        protected static void clearClientCertPreferences(Runnable onCleared) {
            // Posting instead of running delays the callback to the next main-looper idle, as on a
            // device.
            new Handler(Looper.getMainLooper()).post(onCleared);
        }
    }

    /** A main-frame GET of url, as the WebView hands it to its client. */
    public static WebResourceRequest request(String url) {
        return request(url, "GET");
    }

    /** A main-frame request of url with this method. */
    public static WebResourceRequest request(String url, String method) {
        // The answers are fixed: main frame, no redirect, a user gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The content of the dialog shown last. */
    public static View latestDialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}

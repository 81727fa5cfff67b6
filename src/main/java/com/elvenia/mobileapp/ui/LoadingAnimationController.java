/*
 * Runs two kinds of animation for a host screen: a scale-and-fade show/hide of a loading view, and
 * the predictive back gesture, in which the content root shrinks while a snapshot of the previous
 * activity sits behind it in the decor view. The gesture calls come in order: onBackStarted builds
 * the preview and rounded clip, onBackProgress updates scale and preview, and onBackCancelled or
 * onBackInvoked run a closing animation that clears the gesture state. A static, synchronized
 * registry keeps activities in registration order and caches a PixelCopy snapshot of each, taken
 * on a shared background handler thread, so the preview of the activity below can be built
 * quickly. Instance fields hold the gesture flags, the preview views and the root's original
 * outline so they can be restored.
 */
package com.elvenia.mobileapp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.RoundPath;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 加载动画控制器
 * 提供显示/隐藏动画，以及预测性返回手势处理
 */
public class LoadingAnimationController {

    /**
     * Used to map drag ratio to scale and, once the gesture has real progress, as the closing
     * animation's interpolator; it rises steeply near 0 and flattens toward 1.
     */
    private static final TimeInterpolator EASE_OUT_QUINT =
            new PathInterpolator(0.23F, 1.0F, 0.32F, 1.0F);

    /**
     * Dim over the preview at zero translation; updateBackPreview fades it linearly to 0 as the
     * translation reaches the root's full width.
     */
    private static final float MAX_PREVIEW_DIM_ALPHA = 0.5F;
    /**
     * Translation in dp at progress 1, converted with dp(), so at density 3 it is 168 px.
     */
    private static final float MAX_PREDICTIVE_TRANSLATION_DP = 56.0F;
    /**
     * Scale at full progress and the target scale of a committed back animation.
     */
    private static final float PREDICTIVE_MIN_SCALE = 0.9F;
    /**
     * Pivot distance from the edge the gesture did not start at: for a left-edge gesture on a 1000
     * px root, pivotX is 1000 - 300 = 700.
     */
    private static final float PREDICTIVE_PIVOT_OFFSET = 0.3F;
    /**
     * Duration floors in ms, applied only when the gesture reported progress above zero; otherwise
     * the floors are 50 ms (commit) and 120 ms (cancel).
     */
    private static final long PREDICTIVE_COMMIT_MIN_DURATION = 380L;
    private static final long PREDICTIVE_CANCEL_MIN_DURATION = 320L;
    /**
     * A new snapshot is skipped if a same-size one was stored less than this many ms ago.
     */
    private static final long SNAPSHOT_MIN_UPDATE_INTERVAL_MS = 120L;

    /**
     * Activities in registration order, held weakly and pruned on each access; the previous
     * activity is the nearest live entry below the current one. Guarded by the class monitor.
     */
    private static final List<WeakReference<Activity>> ACTIVITY_STACK = new ArrayList<>();
    /**
     * Last good snapshot per activity; bitmaps are recycled when replaced or when the activity is
     * unregistered.
     */
    private static final WeakHashMap<Activity, Bitmap> ACTIVITY_SNAPSHOT = new WeakHashMap<>();
    /**
     * Uptime in ms of each activity's last successful snapshot, read by the throttle in
     * beginSnapshotUpdate.
     */
    private static final WeakHashMap<Activity, Long> ACTIVITY_SNAPSHOT_UPDATE_AT = new WeakHashMap<>();
    /**
     * Marks an activity whose PixelCopy request is still pending, so at most one capture per
     * activity runs at a time.
     */
    private static final WeakHashMap<Activity, Boolean> ACTIVITY_SNAPSHOT_IN_FLIGHT = new WeakHashMap<>();
    /**
     * Guards the lazy creation of the shared copy thread, separately from the class monitor used
     * by the registry.
     */
    private static final Object PIXEL_COPY_LOCK = new Object();

    /**
     * True from show until hide starts; resetView also clears it.
     */
    private boolean isVisible = false;
    /**
     * Last show or hide animator, cancelled before the next one starts so two sets never drive the
     * same properties.
     */
    private AnimatorSet currentAnimator;

    // 预测性返回状态
    private AnimatorSet predictiveAnimator;
    /**
     * True between onBackStarted and onBackCancelled/onBackInvoked; gates progress updates and
     * chooses the preview scale mode in updateBackPreview.
     */
    private boolean predictiveInput = false;
    /**
     * Stays true through the closing animation and is cleared only by clearPredictiveState or
     * onHostDestroy, which blocks a new onBackStarted until then.
     */
    private boolean predictiveBackInProgress = false;
    /**
     * Set once a progress value above zero arrives; together with predictiveBackInProgress it
     * selects the longer durations and the eased curve.
     */
    private boolean predictiveBackHasProgress = false;
    /**
     * Whether the touch began in the left half of the root; it decides the sign of the translation
     * and which side the pivot sits on.
     */
    private boolean predictiveBackLeft = false;
    /**
     * Touch y in the root's own coordinates, used as pivotY after clamping to the root's height.
     */
    private float predictiveBackY = 0;
    /**
     * Largest screen corner radius applied to the root; reset to 0 when the clip is detached.
     */
    private float predictiveCornerRadius = 0;

    // 预览视图
    private FrameLayout backPreviewContainer;
    /**
     * Preview image and dim overlay inside backPreviewContainer; both are null whenever no preview
     * is attached.
     */
    private ImageView backPreviewView;
    private View backPreviewDimView;
    /**
     * Bitmap shown by the preview; this controller recycles it in detachBackPreview.
     */
    private Bitmap backPreviewBitmap;
    /**
     * Preview scale at the last update while input was active; after release the closing animation
     * grows it from here back to 1.
     */
    private float backPreviewScale;

    // 原始状态
    private View clipTarget;
    /**
     * Saved once per clip target before the custom outline is applied and restored by
     * detachSmoothRoundedClip.
     */
    private ViewOutlineProvider originalOutlineProvider;
    private boolean originalClipToOutline;

    /**
     * Shared by every instance and recreated by getPixelCopyHandler if the thread has stopped.
     */
    private static Handler pixelCopyHandler;
    private static HandlerThread pixelCopyThread;

    @UiThread
    public void show(View loadingView) {
        // Repeated show calls while visible are ignored. A running hide is cancelled, so the view
        // stays shown.
        if (loadingView == null || isVisible) return;
        if (currentAnimator != null && currentAnimator.isRunning()) currentAnimator.cancel();
        // Must follow the cancel above, because cancelling a running hide runs its listener, and
        // resetView there clears isVisible and sets the view GONE.
        isVisible = true;
        // Needed because a completed hide leaves the view GONE.
        loadingView.setVisibility(View.VISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        // Grows from 80% to full size while fading in, all over 300 ms.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(loadingView, "scaleX", 0.8F, 1.0F),
                ObjectAnimator.ofFloat(loadingView, "scaleY", 0.8F, 1.0F),
                ObjectAnimator.ofFloat(loadingView, "alpha", 0.0F, 1.0F)
        );
        animatorSet.setDuration(300);
        animatorSet.start();
        currentAnimator = animatorSet;
    }

    @UiThread
    public void hide(View loadingView) {
        // A hide while already hidden does nothing, so repeated calls do not replay the fade.
        if (loadingView == null || !isVisible) return;
        // Cleared before the cancel, so a show during the fade-out is accepted.
        isVisible = false;
        // The new animators below have fixed start values of 1.0, so an interrupted show jumps to
        // full size and opacity before shrinking.
        if (currentAnimator != null && currentAnimator.isRunning()) currentAnimator.cancel();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(loadingView, "scaleX", 1.0F, 0.8F),
                ObjectAnimator.ofFloat(loadingView, "scaleY", 1.0F, 0.8F),
                ObjectAnimator.ofFloat(loadingView, "alpha", 1.0F, 0.0F)
        );
        animatorSet.setDuration(300);
        // Both paths reset, so the view ends GONE with scale and alpha back at 1 whether the fade
        // finishes or is cut short by show.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(@NonNull Animator animation) { resetView(loadingView); }
            @Override public void onAnimationCancel(@NonNull Animator animation) { resetView(loadingView); }
        });
        animatorSet.start();
        currentAnimator = animatorSet;
    }

    /**
     * Restores scale and alpha to 1 while the view is GONE, so anything that shows it without
     * these animators sees normal values.
     */
    private void resetView(View loadingView) {
        loadingView.setVisibility(View.GONE);
        loadingView.setScaleX(1.0F);
        loadingView.setScaleY(1.0F);
        loadingView.setAlpha(1.0F);
        isVisible = false;
    }

    // ========== 预测性返回手势 ==========
    public void onBackStarted(@Nullable View contentRoot, float touchX, float touchY) {
        // Ignored while an earlier gesture or its closing animation is still running.
        if (contentRoot == null || predictiveBackInProgress || predictiveInput) return;
        cancelPredictiveAnimator();
        predictiveBackHasProgress = false;
        predictiveBackInProgress = true;
        predictiveInput = true;
        // Touch coordinates arrive in screen space; both helpers compare them with the root's
        // on-screen position.
        predictiveBackLeft = isFromLeftEdge(contentRoot, touchX);
        predictiveBackY = toLocalY(contentRoot, touchY);
        // The preview goes in first, at the bottom of the decor view, so the root draws over it.
        attachBackPreview(contentRoot);
        attachSmoothRoundedClip(contentRoot);
        // Zero translation sets the pivots, scale 1 and the preview's starting pose before any
        // progress arrives.
        applyPredictiveTransform(contentRoot, 0.0F);
    }

    public void onBackProgress(@Nullable View contentRoot, float progress) {
        if (!predictiveInput || contentRoot == null) return;
        // Progress is clamped to 0..1 and scaled to px: at density 2 the maximum is 112 px, so
        // progress 0.5 gives 56 px. Only scale and the preview react to it; the root's
        // translationX is not set here.
        float clampedProgress = clamp01(progress);
        float maxTranslation = dp(contentRoot, MAX_PREDICTIVE_TRANSLATION_DP);
        float signedTranslation = clampedProgress * maxTranslation;
        predictiveBackHasProgress = clampedProgress > 0.0F;
        applyPredictiveTransform(contentRoot, signedTranslation);
    }

    public void onBackCancelled(@Nullable View contentRoot) {
        // Cleared before animating so updateBackPreview interpolates from the last recorded
        // preview scale back to 1.
        if (!predictiveInput) return;
        predictiveInput = false;
        animateBackEndAnimation(contentRoot, true, null);
    }

    public void onBackInvoked(@Nullable View contentRoot, @Nullable Runnable onAnimationEnd) {
        // With no active gesture the callback still runs at once, so a plain back press completes.
        if (!predictiveInput) {
            if (onAnimationEnd != null) onAnimationEnd.run();
            return;
        }
        predictiveInput = false;
        animateBackEndAnimation(contentRoot, false, onAnimationEnd);
    }

    /**
     * True only after a progress above zero and until the state is cleared.
     */
    public boolean isPredictiveBackInProgress() {
        return predictiveBackInProgress && predictiveBackHasProgress;
    }

    public void resetPredictiveBackState(@Nullable View contentRoot) {
        clearPredictiveState(contentRoot, true, true, true);
    }

    /**
     * Cancelling a running closing animation fires its cancel listener, which resets the transform
     * and preview of the root it started with; the clip is then restored here.
     */
    public void onHostDestroy(@Nullable View contentRoot) {
        cancelPredictiveAnimator();
        predictiveInput = false;
        predictiveBackInProgress = false;
        predictiveBackHasProgress = false;
        detachSmoothRoundedClip();
    }

    /**
     * Must be read before clearPredictiveState, which clears both flags.
     */
    private boolean newBackTransitions() {
        return predictiveBackInProgress && predictiveBackHasProgress;
    }

    private void animateBackEndAnimation(@Nullable View contentRoot, boolean cancelling, @Nullable Runnable onAnimationEnd) {
        // With no root there is nothing to animate: state is cleared, and a commit runs its
        // callback at once.
        if (contentRoot == null) {
            resetPredictiveBackState(null);
            if (!cancelling && onAnimationEnd != null) onAnimationEnd.run();
            return;
        }
        cancelPredictiveAnimator();
        // At least 1 so the duration formulas never divide by zero.
        float width = Math.max(1.0F, contentRoot.getMeasuredWidth());
        float translationX = contentRoot.getTranslationX();
        int duration;
        float targetTx;
        float targetScale;
        if (!cancelling) {
            // Commit time is 200 ms per full width still to travel: width 1080 and translationX 0
            // give 200 ms, raised to 380 ms when the gesture had progress and kept at 200 ms
            // against the 50 ms floor otherwise.
            int baseMinDuration = newBackTransitions() ? (int) PREDICTIVE_COMMIT_MIN_DURATION : 50;
            duration = Math.max(baseMinDuration,
                    (int) (200.0F / width * Math.abs(width - Math.abs(translationX))));
            // Target is always positive, so the root leaves to the right: at width 1080 and
            // density 3 it is 168 + 1080 = 1248 px when a gesture is in progress.
            targetTx = predictiveBackInProgress ? dp(contentRoot, MAX_PREDICTIVE_TRANSLATION_DP) : 0.0F;
            targetTx += width;
            targetScale = PREDICTIVE_MIN_SCALE;
        } else {
            // Cancel time is 320 ms per full width of current offset; at translationX 0 this is 0,
            // so the 320 or 120 ms floor decides.
            int baseMinDuration = newBackTransitions() ? (int) PREDICTIVE_CANCEL_MIN_DURATION : 120;
            duration = Math.max(baseMinDuration,
                    (int) (320.0F / width * Math.abs(translationX)));
            targetTx = 0.0F;
            targetScale = 1.0F;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // Only end values are given, so each property animates from its current value.
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(contentRoot, View.TRANSLATION_X, targetTx);
        translateAnim.setDuration(duration);
        // Each frame feeds the translation into updateBackPreview, so the preview slides and loses
        // its dim as the root leaves.
        translateAnim.addUpdateListener(animation -> {
            Object value = animation.getAnimatedValue();
            if (value instanceof Float) {
                updateBackPreview(contentRoot, (Float) value);
            }
        });
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(contentRoot, View.SCALE_X, targetScale);
        scaleXAnim.setDuration(duration);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(contentRoot, View.SCALE_Y, targetScale);
        scaleYAnim.setDuration(duration);
        animatorSet.playTogether(translateAnim, scaleXAnim, scaleYAnim);
        // Eased only for gestures with progress; otherwise the set keeps its default interpolator.
        if (newBackTransitions()) animatorSet.setInterpolator(EASE_OUT_QUINT);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            // AnimatorSet calls onAnimationEnd after onAnimationCancel; this flag keeps the end
            // branch from running the callback after a cancel.
            private boolean cancelled;
            @Override public void onAnimationCancel(Animator animation) {
                cancelled = true;
                clearPredictiveState(contentRoot, true, true, true);
            }
            @Override public void onAnimationEnd(Animator animation) {
                if (cancelled) return;
                // On commit the callback runs first and only the flags are cleared, leaving the
                // root at its final transform with preview and clip still attached; on cancel, all
                // three are restored.
                if (!cancelling && onAnimationEnd != null) onAnimationEnd.run();
                clearPredictiveState(contentRoot, cancelling, cancelling, cancelling);
            }
        });
        // Stored before start so cancelPredictiveAnimator can reach it.
        predictiveAnimator = animatorSet;
        animatorSet.start();
    }

    private void cancelPredictiveAnimator() {
        // Nulled before cancel, since the cancel listener calls clearPredictiveState, which also
        // writes this field.
        AnimatorSet animatorSet = predictiveAnimator;
        predictiveAnimator = null;
        if (animatorSet != null && animatorSet.isRunning()) animatorSet.cancel();
    }

    /**
     * Flags are always cleared; the three booleans choose which view changes to undo.
     */
    private void clearPredictiveState(@Nullable View contentRoot, boolean resetTransform, boolean detachPreview, boolean detachClip) {
        predictiveAnimator = null;
        predictiveInput = false;
        predictiveBackInProgress = false;
        predictiveBackHasProgress = false;
        if (resetTransform && contentRoot != null) resetPredictiveTransform(contentRoot);
        if (detachPreview) detachBackPreview();
        if (detachClip) detachSmoothRoundedClip();
    }

    private void applyPredictiveTransform(@NonNull View contentRoot, float signedTranslation) {
        // Right-edge gestures flip the sign, so the preview moves the other way.
        if (!predictiveBackLeft) signedTranslation = -signedTranslation;
        float maxTranslation = dp(contentRoot, MAX_PREDICTIVE_TRANSLATION_DP);
        // Ratio of distance to maximum, e.g. 84 / 168 = 0.5, is eased and then mapped to a scale
        // between 1 and 0.9.
        float ratio = maxTranslation == 0.0F ? 0.0F : clamp01(Math.abs(signedTranslation) / maxTranslation);
        float curveProgress = EASE_OUT_QUINT.getInterpolation(ratio);
        float scale = lerp(1.0F, PREDICTIVE_MIN_SCALE, curveProgress);
        float width = contentRoot.getWidth();
        contentRoot.setPivotX(predictiveBackLeft
                ? Math.max(0.0F, width - width * PREDICTIVE_PIVOT_OFFSET)
                : Math.min(width, width * PREDICTIVE_PIVOT_OFFSET));
        // Pivot follows the touch height, kept inside the root.
        contentRoot.setPivotY(clamp(predictiveBackY, 0.0F, contentRoot.getHeight()));
        contentRoot.setScaleX(scale);
        contentRoot.setScaleY(scale);
        updateBackPreview(contentRoot, signedTranslation);
    }

    private void resetPredictiveTransform(@NonNull View contentRoot) {
        contentRoot.setTranslationX(0.0F);
        contentRoot.setScaleX(1.0F);
        contentRoot.setScaleY(1.0F);
        // Pivots return to the centre, the default for a view.
        contentRoot.setPivotX(contentRoot.getWidth() / 2.0F);
        contentRoot.setPivotY(contentRoot.getHeight() / 2.0F);
    }

    private static float toLocalY(@NonNull View view, float rawY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Subtracts the root's screen top: rawY 900 with the root at 100 gives 800.
        return rawY - location[1];
    }

    private static boolean isFromLeftEdge(@NonNull View view, float x) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Left when the touch is left of the root's horizontal centre on screen.
        return x < location[0] + view.getWidth() / 2.0F;
    }

    private static float dp(@NonNull View view, float value) {
        return value * view.getResources().getDisplayMetrics().density;
    }

    private static float clamp01(float value) { return clamp(value, 0.0F, 1.0F); }
    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }

    // ========== 预览视图 ==========
    private void attachBackPreview(@NonNull View contentRoot) {
        Activity activity = findActivity(contentRoot.getContext());
        // A context that is not an activity gets no preview.
        if (activity == null) return;
        Activity previousActivity = findPreviousActivity(activity);
        // No older live activity in the registry, so any stale preview is removed instead.
        if (previousActivity == null) { detachBackPreview(); return; }
        // A copy of the cached snapshot at root size is preferred; otherwise the previous activity
        // is captured synchronously.
        Bitmap snapshot = obtainCachedSnapshot(previousActivity, contentRoot.getWidth(), contentRoot.getHeight());
        if (snapshot == null) snapshot = captureActivityBitmap(previousActivity, contentRoot.getWidth(), contentRoot.getHeight());
        if (snapshot == null) { detachBackPreview(); return; }
        View decorView = activity.getWindow().getDecorView();
        if (!(decorView instanceof ViewGroup)) { snapshot.recycle(); return; }
        ViewGroup rootGroup = (ViewGroup) decorView;
        // Removes any earlier preview first, which also recycles its bitmap.
        detachBackPreview();
        FrameLayout container = new FrameLayout(activity);
        // The container colour shows wherever the shrunken or shifted image does not cover.
        container.setBackgroundColor(activity.getColor(R.color.webViewBg));
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView previewImageView = new ImageView(activity);
        // FIT_XY stretches the snapshot to the container even if sizes differ.
        previewImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        previewImageView.setImageBitmap(snapshot);
        previewImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View dimView = new View(activity);
        dimView.setBackgroundColor(Color.BLACK);
        // Overlay sits above the image and starts at full dim.
        dimView.setAlpha(MAX_PREVIEW_DIM_ALPHA);
        dimView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(previewImageView);
        container.addView(dimView);
        // Rounded corner insets exist from API 31; the preview image is clipped to the screen's
        // corner radius.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            float rawRadius = resolveScreenCornerRadius(contentRoot);
            if (rawRadius > 0) applySmoothRoundedClip(previewImageView, rawRadius);
        }
        // Index 0 places the container beneath the decor view's existing children.
        rootGroup.addView(container, 0);
        backPreviewContainer = container;
        backPreviewView = previewImageView;
        backPreviewDimView = dimView;
        backPreviewBitmap = snapshot;
    }

    private void detachBackPreview() {
        if (backPreviewContainer != null) {
            // Removed from its parent if still attached; the image is cleared before recycling so
            // the ImageView never holds a recycled bitmap.
            View parent = (View) backPreviewContainer.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(backPreviewContainer);
            backPreviewContainer.removeAllViews();
            backPreviewContainer = null;
        }
        if (backPreviewView != null) { backPreviewView.setImageDrawable(null); backPreviewView = null; }
        backPreviewDimView = null;
        if (backPreviewBitmap != null && !backPreviewBitmap.isRecycled()) backPreviewBitmap.recycle();
        backPreviewBitmap = null;
    }

    private void updateBackPreview(@Nullable View contentRoot, float signedTranslation) {
        // Does nothing when no preview is attached.
        if (backPreviewDimView == null || contentRoot == null) return;
        // Prefers the laid-out width, falls back to the measured width, and is at least 1.
        float width = Math.max(1.0F, contentRoot.getWidth() > 0 ? contentRoot.getWidth() : contentRoot.getMeasuredWidth());
        // Width 1000 and translation 250 give ratio 0.25, dim alpha 0.5 × 0.75 = 0.375 and preview
        // translation (0.25 - 1) × 1000 / 3 = -250; at 0 it is -333 and at full width 0.
        float ratio = clamp01(Math.abs(signedTranslation) / width);
        float directionTranslation = signedTranslation != 0.0F ? ratio * signedTranslation / Math.abs(signedTranslation) : 0.0F;
        backPreviewDimView.setAlpha(MAX_PREVIEW_DIM_ALPHA * (1.0F - ratio));
        float nextPreviewTranslation = (directionTranslation - 1.0F) * width / 3.0F;
        backPreviewView.setTranslationX(nextPreviewTranslation);
        // While input is active the preview shrinks from 1 toward 0.45 (0.8625 at ratio 0.25) and
        // that value is recorded; after release it grows from the recorded scale to 1 as the ratio
        // rises.
        float targetScale = predictiveInput ? lerp(1.0F, 0.45F, ratio) : lerp(backPreviewScale, 1.0F, ratio);
        backPreviewView.setScaleX(targetScale);
        backPreviewView.setScaleY(targetScale);
        if (predictiveInput) backPreviewScale = targetScale;
    }

    // ========== 圆角裁剪 ==========
    private void attachSmoothRoundedClip(@NonNull View contentRoot) {
        // Clip needs API 31 and a positive screen corner radius; otherwise the root is left as it
        // is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        float radius = resolveScreenCornerRadius(contentRoot);
        if (radius <= 0.0F) return;
        // Originals are saved only when the target changes, so a second gesture on the same root
        // does not save the custom provider as the original.
        if (clipTarget != contentRoot) {
            detachSmoothRoundedClip();
            clipTarget = contentRoot;
            originalOutlineProvider = contentRoot.getOutlineProvider();
            originalClipToOutline = contentRoot.getClipToOutline();
        }
        predictiveCornerRadius = radius;
        applySmoothRoundedClip(contentRoot, radius);
    }

    private void detachSmoothRoundedClip() {
        if (clipTarget == null) return;
        // Puts back the saved provider and clip flag and re-evaluates the outline so the rounded
        // clip disappears.
        clipTarget.setOutlineProvider(originalOutlineProvider);
        clipTarget.setClipToOutline(originalClipToOutline);
        clipTarget.invalidateOutline();
        clipTarget = null;
        originalOutlineProvider = null;
        predictiveCornerRadius = 0.0F;
    }

    /**
     * An existing custom provider is reused with the new radius; clipping is switched on and the
     * outline invalidated so the change takes effect.
     */
    private void applySmoothRoundedClip(@NonNull View view, float radius) {
        ViewOutlineProvider provider = view.getOutlineProvider();
        if (provider instanceof SmoothRoundedOutlineProvider) {
            ((SmoothRoundedOutlineProvider) provider).setRadius(radius);
        } else {
            view.setOutlineProvider(new SmoothRoundedOutlineProvider(radius));
        }
        view.setClipToOutline(true);
        view.invalidateOutline();
    }

    /**
     * Returns the largest of the four reported corner radii, skipping any absent corner, and 0
     * when the view has no insets.
     */
    private float resolveScreenCornerRadius(@NonNull View view) {
        WindowInsets insets = view.getRootWindowInsets();
        if (insets == null) return 0.0F;
        int maxSize = 0;
        RoundedCorner topLeft = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
        RoundedCorner topRight = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
        RoundedCorner bottomLeft = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
        RoundedCorner bottomRight = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
        if (topLeft != null) maxSize = Math.max(maxSize, topLeft.getRadius());
        if (topRight != null) maxSize = Math.max(maxSize, topRight.getRadius());
        if (bottomLeft != null) maxSize = Math.max(maxSize, bottomLeft.getRadius());
        if (bottomRight != null) maxSize = Math.max(maxSize, bottomRight.getRadius());
        return maxSize;
    }

    // ========== 平滑圆角 Outline Provider ==========
    private static final class SmoothRoundedOutlineProvider extends ViewOutlineProvider {
        private float radius;
        private final RectF bounds = new RectF();
        /**
         * Path cached for one size, rebuilt when the size or the radius changes.
         */
        private Path cachedPath;
        /**
         * -1 forces a build on the first getOutline call.
         */
        private int lastWidth = -1;
        private int lastHeight = -1;

        private SmoothRoundedOutlineProvider(float radius) { this.radius = radius; }

        /**
         * An equal radius keeps the cached path; any other value drops it.
         */
        private void setRadius(float radius) {
            if (this.radius == radius) return;
            this.radius = radius;
            this.cachedPath = null;
            lastWidth = -1;
            lastHeight = -1;
        }

        @Override
        public void getOutline(@NonNull View view, @NonNull Outline outline) {
            int width = view.getWidth();
            int height = view.getHeight();
            // Views without a size get no outline.
            if (width <= 0 || height <= 0) return;
            if (cachedPath == null || width != lastWidth || height != lastHeight) {
                bounds.set(0.0F, 0.0F, width, height);
                cachedPath = RoundPath.getSmoothRoundPath(bounds, radius);
                lastWidth = width;
                lastHeight = height;
            }
            if (cachedPath != null) outline.setConvexPath(cachedPath);
        }
    }

    // ========== Activity 栈管理 ==========
    public static synchronized void registerActivity(Activity activity) {
        // Re-registering moves an activity to the top, since its old entry is removed first.
        cleanupActivityStackLocked();
        removeActivityLocked(activity);
        ACTIVITY_STACK.add(new WeakReference<>(activity));
        // The snapshot is posted to the decor view so it runs after the current work on the UI
        // thread.
        if (activity != null) activity.getWindow().getDecorView().post(() -> updateActivitySnapshot(activity));
    }

    public static synchronized void unregisterActivity(Activity activity) {
        // Drops the entry, recycles the cached snapshot and clears the throttle and in-flight
        // marks for this activity.
        removeActivityLocked(activity);
        recycleActivitySnapshotLocked(activity);
        ACTIVITY_SNAPSHOT_UPDATE_AT.remove(activity);
        ACTIVITY_SNAPSHOT_IN_FLIGHT.remove(activity);
        cleanupActivityStackLocked();
    }

    public static void updateActivitySnapshot(Activity activity) {
        // Finishing or destroyed activities are not captured.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        View decorView = activity.getWindow().getDecorView();
        // A decor view that is not attached or not laid out is retried every 32 ms until it is.
        if (!decorView.isAttachedToWindow()) {
            decorView.postDelayed(() -> updateActivitySnapshot(activity), 32L);
            return;
        }
        int width = decorView.getWidth();
        int height = decorView.getHeight();
        if (width <= 0 || height <= 0) {
            decorView.postDelayed(() -> updateActivitySnapshot(activity), 32L);
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Returns when a capture for this activity is pending or a same-size snapshot is under 120
        // ms old.
        if (!beginSnapshotUpdate(activity, width, height, now)) return;
        Bitmap bitmap;
        try {
            // An allocation failure ends the attempt and releases the in-flight mark.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            endSnapshotUpdate(activity, false);
            return;
        }
        Handler handler = getPixelCopyHandler();
        if (handler == null) {
            if (!bitmap.isRecycled()) bitmap.recycle();
            endSnapshotUpdate(activity, false);
            return;
        }
        try {
            // Asynchronous; the result arrives on the background handler, and a success replaces
            // the cached snapshot, recycling the older one.
            PixelCopy.request(activity.getWindow(), bitmap, result -> {
                if (result == PixelCopy.SUCCESS) {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        if (!bitmap.isRecycled()) bitmap.recycle();
                        endSnapshotUpdate(activity, false);
                        return;
                    }
                    cacheActivitySnapshot(activity, bitmap);
                    endSnapshotUpdate(activity, true);
                    return;
                }
                if (!bitmap.isRecycled()) bitmap.recycle();
                endSnapshotUpdate(activity, false);
                // No data or a timeout retries after 32 ms; other errors stop.
                if (result == PixelCopy.ERROR_SOURCE_NO_DATA || result == PixelCopy.ERROR_TIMEOUT) {
                    decorView.postDelayed(() -> updateActivitySnapshot(activity), 32L);
                }
            }, handler);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // A rejected request frees the bitmap and retries after 32 ms.
            if (!bitmap.isRecycled()) bitmap.recycle();
            endSnapshotUpdate(activity, false);
            decorView.postDelayed(() -> updateActivitySnapshot(activity), 32L);
        }
    }

    private static synchronized Activity findPreviousActivity(@NonNull Activity current) {
        cleanupActivityStackLocked();
        int currentIndex = -1;
        for (int i = 0; i < ACTIVITY_STACK.size(); i++) {
            if (ACTIVITY_STACK.get(i).get() == current) { currentIndex = i; break; }
        }
        // Null when the current activity is unregistered or at the bottom.
        if (currentIndex <= 0) return null;
        // Walks downward, skipping finishing or destroyed activities.
        for (int i = currentIndex - 1; i >= 0; i--) {
            Activity activity = ACTIVITY_STACK.get(i).get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        return null;
    }

    /**
     * Also drops cleared references; callers hold the class monitor.
     */
    private static void removeActivityLocked(Activity target) {
        Iterator<WeakReference<Activity>> iterator = ACTIVITY_STACK.iterator();
        while (iterator.hasNext()) {
            Activity stackedActivity = iterator.next().get();
            if (stackedActivity == null || stackedActivity == target) iterator.remove();
        }
    }

    private static void cleanupActivityStackLocked() {
        Iterator<WeakReference<Activity>> iterator = ACTIVITY_STACK.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) iterator.remove();
        }
    }

    private static synchronized void cacheActivitySnapshot(Activity activity, Bitmap bitmap) {
        Bitmap previous = ACTIVITY_SNAPSHOT.put(activity, bitmap);
        // The replaced bitmap is recycled unless it is the same object.
        if (previous != null && previous != bitmap && !previous.isRecycled()) previous.recycle();
    }

    /**
     * Returns a copy, so the preview can recycle it without touching the cache; a size mismatch
     * gives a scaled copy, and any failure gives null so the caller captures anew.
     */
    private static synchronized Bitmap obtainCachedSnapshot(Activity activity, int width, int height) {
        Bitmap cached = ACTIVITY_SNAPSHOT.get(activity);
        if (cached == null || cached.isRecycled()) return null;
        if (cached.getWidth() == width && cached.getHeight() == height) {
            try { return cached.copy(Bitmap.Config.ARGB_8888, false); } catch (Throwable ignored) { return null; }
        }
        try { return Bitmap.createScaledBitmap(cached, width, height, true); } catch (Throwable ignored) { return null; }
    }

    private static void recycleActivitySnapshotLocked(Activity activity) {
        Bitmap removed = ACTIVITY_SNAPSHOT.remove(activity);
        if (removed != null && !removed.isRecycled()) removed.recycle();
    }

    /**
     * Check and mark happen under one lock, so two posted updates cannot both start. Same size and
     * last update 50 ms ago means skip; a size change bypasses the throttle.
     */
    private static synchronized boolean beginSnapshotUpdate(Activity activity, int width, int height, long now) {
        if (Boolean.TRUE.equals(ACTIVITY_SNAPSHOT_IN_FLIGHT.get(activity))) return false;
        Bitmap cached = ACTIVITY_SNAPSHOT.get(activity);
        boolean hasValidCache = cached != null && !cached.isRecycled() && cached.getWidth() == width && cached.getHeight() == height;
        Long lastUpdateAt = ACTIVITY_SNAPSHOT_UPDATE_AT.get(activity);
        if (hasValidCache && lastUpdateAt != null && now - lastUpdateAt < SNAPSHOT_MIN_UPDATE_INTERVAL_MS) return false;
        ACTIVITY_SNAPSHOT_IN_FLIGHT.put(activity, true);
        return true;
    }

    private static synchronized void endSnapshotUpdate(Activity activity, boolean success) {
        ACTIVITY_SNAPSHOT_IN_FLIGHT.remove(activity);
        // Only success stamps the time, so failed attempts are not throttled.
        if (success) ACTIVITY_SNAPSHOT_UPDATE_AT.put(activity, SystemClock.uptimeMillis());
    }

    private static Handler getPixelCopyHandler() {
        synchronized (PIXEL_COPY_LOCK) {
            // Starts the thread on first use and again if it has stopped.
            if (pixelCopyThread == null || !pixelCopyThread.isAlive()) {
                pixelCopyThread = new HandlerThread("predictive-back-pixelcopy");
                pixelCopyThread.start();
                pixelCopyHandler = new Handler(pixelCopyThread.getLooper());
            }
            return pixelCopyHandler;
        }
    }

    // ========== PixelCopy 快照捕获 (用于预览视图) ==========
    @Nullable
    private static Bitmap captureActivityBitmap(@NonNull Activity activity, int width, int height) {
        View decorView = activity.getWindow().getDecorView();
        int decorWidth = decorView.getWidth();
        int decorHeight = decorView.getHeight();
        if (decorWidth <= 0 || decorHeight <= 0) return null;
        // Requested size wins; a non-positive value falls back to the decor size.
        int targetWidth = width > 0 ? width : decorWidth;
        int targetHeight = height > 0 ? height : decorHeight;
        if (targetWidth <= 0 || targetHeight <= 0) return null;
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            return null;
        }
        boolean pixelCopySuccess = captureWithPixelCopy(activity, bitmap);
        if (!pixelCopySuccess) {
            // PixelCopy 失败时回退为直接绘制 DecorView，画在新位图上：超时的复制可能稍后仍写入原位图
            bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Maps the decor size onto the target: 1080×2400 into 540×1200 scales by 0.5.
            canvas.scale((float) targetWidth / decorWidth, (float) targetHeight / decorHeight);
            decorView.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Blocks the caller for up to 160 ms. The result is delivered on the separate handler thread,
     * so the waiting UI thread does not have to deliver it. A late result after the timeout counts
     * as failure, and the caller then draws into another bitmap.
     */
    private static boolean captureWithPixelCopy(@NonNull Activity activity, @NonNull Bitmap bitmap) {
        Handler handler = getPixelCopyHandler();
        if (handler == null) return false;
        // The callback on the handler thread stores the code and releases the latch; ERROR_UNKNOWN
        // stays if no result arrives.
        final CountDownLatch latch = new CountDownLatch(1);
        final int[] result = new int[]{PixelCopy.ERROR_UNKNOWN};
        try {
            PixelCopy.request(activity.getWindow(), bitmap, r -> { result[0] = r; latch.countDown(); }, handler);
        } catch (Throwable t) {
            return false;
        }
        boolean completed;
        // An interrupt counts as failure.
        try { completed = latch.await(160L, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { return false; }
        return completed && result[0] == PixelCopy.SUCCESS;
    }

    @Nullable
    private static Activity findActivity(@Nullable Context context) {
        // Unwraps the ContextWrapper chain until an Activity; a context outside that chain gives
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Linear blend: lerp(1, 0.9, 0.5) = 0.95.
     */
    private static float lerp(float start, float end, float progress) { return start + (end - start) * progress; }
}

/*
 * A Drawable that fills a smooth rounded rectangle of one colour over its bounds. onBoundsChange
 * rebuilds the outline through RoundPath, and draw only fills that stored path, so nothing is
 * drawn before bounds are set.
 */
package com.elvenia.mobileapp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * Fills its bounds with one colour inside the smooth rounded outline of RoundPath.
 */
public class SmoothRoundRectDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Corner radius in pixels; MainActivity passes dpToPx of 18dp.
     */
    private final float radius;

    public SmoothRoundRectDrawable(int color, float radius) {
        paint.setColor(color);
        this.radius = radius;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        // RoundPath hands out one shared Path, so keep a copy of it
        path.set(RoundPath.getSmoothRoundPath(new RectF(bounds), radius));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // No outline work happens here; the path from the last bounds change is reused on every
        // draw.
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // The change shows on the next draw, which invalidateSelf requests.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the area outside the rounded corners stays transparent whatever the
        // colour.
        return PixelFormat.TRANSLUCENT;
    }
}

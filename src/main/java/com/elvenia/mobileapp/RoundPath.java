/*
 * Builds a closed rounded-rectangle Path whose corners are chains of cubic Bézier curves instead
 * of circular arcs, with every control point placed at a fixed fraction of the radius. The path
 * starts at the middle of the top edge and runs clockwise on screen: right, down, left, then up.
 * Each corner spans up to 1.28 × radius along both adjacent edges, and two clamping helpers stop
 * the straight edges from passing the edge midpoints. Every call resets and returns the same
 * static Path instance.
 */
package com.elvenia.mobileapp;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * 自定义圆角路径类，用于生成具有平滑圆角效果的路径。
 * <p>
 * 该类提供了一个静态方法 getSmoothRoundPath，可以根据给定的矩形区域和圆角半径生成平滑的圆角路径。
 * 通过使用贝塞尔曲线绘制四个角的平滑效果，确保路径在视觉上更加自然和流畅。
 */
public class RoundPath {

    /**
     * 静态路径对象，用于存储生成的平滑圆角路径。
     */
    private static Path mRoundPath = new Path();

    /**
     * 生成一个具有平滑圆角的路径。
     *
     * @param rect  包含圆角路径的矩形区域。
     * @param radius 圆角的半径。
     * @return      返回生成的平滑圆角路径对象。
     *
     * 该方法通过调用 reset() 方法清空之前的路径，然后通过移动当前点和绘制直线线段来构建矩形的四个边。
     * 同时在每个角上使用贝塞尔曲线绘制平滑的圆角。贝塞尔曲线的控制点通过给定的固定系数计算，使得圆角效果看起来自然。
     * 矩形的四个角分别使用独立的曲线来实现平滑过渡。
     */
    public static Path getSmoothRoundPath(RectF rect, float radius) {
        // A negative radius is treated as 0. That collapses every control point onto the
        // rectangle's corners, so the result is a plain rectangle.
        radius = Math.max(radius, 0);

        float left = rect.left;
        float top = rect.top;
        float width = rect.width();
        float height = rect.height();

        // Reset is needed because the Path is shared between calls, so the result of the previous
        // call is overwritten in place.
        mRoundPath.reset();
        mRoundPath.moveTo((left + width / 2), top);
        // The straight top edge stops where the corner begins, 1.28 × radius before the right
        // side, but never left of the midpoint. For example, width 200 and radius 60 give max(100,
        // 123.2) = 123.2.
        mRoundPath.lineTo((left + coerceAtLeast(width / 2, width - 1.28f * radius)), top);
        // Each corner is three cubics joined at (0.51r, 0.13r) and (0.13r, 0.51r) from the corner
        // point, so the curve is symmetric about the corner's diagonal.
        mRoundPath.cubicTo((left + width - 0.83f * radius), top, (left + width - 0.67f * radius), (top + 0.04f * radius), (left + width - 0.51f * radius), (top + 0.13f * radius));
        mRoundPath.cubicTo((left + width - 0.34f * radius), (top + 0.22f * radius), (left + width - 0.22f * radius), (top + 0.34f * radius), (left + width - 0.13f * radius), (top + 0.51f * radius));
        // Only the corner's end point is clamped to half the height, not its control points. With
        // height 100 and radius 60, the corner ends at y = 50 instead of 76.8, and the next
        // straight edge has zero length.
        mRoundPath.cubicTo((left + width - 0.04f * radius), (top + 0.67f * radius), (left + width), (top + 0.83f * radius), (left + width), (top + coerceAtMost(height / 2, 1.28f * radius)));
        mRoundPath.lineTo((left + width), (top + coerceAtLeast(height / 2, height - 1.28f * radius)));
        mRoundPath.cubicTo((left + width), (top + height - 0.83f * radius), (left + width - 0.04f * radius), (top + height - 0.67f * radius), (left + width - 0.13f * radius), (top + height - 0.51f * radius));
        mRoundPath.cubicTo((left + width - 0.22f * radius), (top + height - 0.34f * radius), (left + width - 0.34f * radius), (top + height - 0.22f * radius), (left + width - 0.51f * radius), (top + height - 0.13f * radius));
        mRoundPath.cubicTo((left + width - 0.67f * radius), (top + height - 0.04f * radius), (left + width - 0.83f * radius), (top + height), (left + coerceAtLeast(width / 2, width - 1.28f * radius)), (top + height));
        mRoundPath.lineTo((left + coerceAtMost(width / 2, 1.28f * radius)), (top + height));
        mRoundPath.cubicTo((left + 0.83f * radius), (top + height), (left + 0.67f * radius), (top + height - 0.04f * radius), (left + 0.51f * radius), (top + height - 0.13f * radius));
        mRoundPath.cubicTo((left + 0.34f * radius), (top + height - 0.22f * radius), (left + 0.22f * radius), (top + height - 0.34f * radius), (left + 0.13f * radius), (top + height - 0.51f * radius));
        mRoundPath.cubicTo((left + 0.04f * radius), (top + height - 0.67f * radius), left, (top + height - 0.83f * radius), left, (top + coerceAtLeast(height / 2, height - 1.28f * radius)));
        mRoundPath.lineTo(left, (top + coerceAtMost(height / 2, 1.28f * radius)));
        mRoundPath.cubicTo(left, (top + 0.83f * radius), (left + 0.04f * radius), (top + 0.67f * radius), (left + 0.13f * radius), (top + 0.51f * radius));
        mRoundPath.cubicTo((left + 0.22f * radius), (top + 0.34f * radius), (left + 0.34f * radius), (top + 0.22f * radius), (left + 0.51f * radius), (top + 0.13f * radius));
        mRoundPath.cubicTo((left + 0.67f * radius), (top + 0.04f * radius), (left + 0.83f * radius), top, (left + coerceAtMost(width / 2, 1.28f * radius)), top);
        // The last curve ends at x = min(width/2, 1.28r) on the top edge, and close() joins it
        // back to the starting midpoint.
        mRoundPath.close();

        return mRoundPath;
    }

    /**
     * 比较并返回两个浮点数中较大的值。
     *
     * @param value 要比较的数。
     * @param minimumValue 下限。
     * @return  返回较大的那个数。
     */
    public static float coerceAtLeast(float value, float minimumValue) {
        // Gives minimumValue when value is below it, so the result is never under the bound.
        return value < minimumValue ? minimumValue : value;
    }

    /**
     * 比较并返回两个浮点数中较小的值。
     *
     * @param value 要比较的数。
     * @param maximumValue 上限。
     * @return  返回较小的那个数。
     */
    public static float coerceAtMost(float value, float maximumValue) {
        // The result is never above maximumValue.
        return value > maximumValue ? maximumValue : value;
    }
}

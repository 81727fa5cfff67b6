/*
 * Keeps a blurred, downscaled snapshot of the part of a target view's content that lies under a
 * given view, and draws it stretched back over that view. needsUpdate compares the target, its
 * content version, the view's offset in the window, its size, the radius and the color with the
 * values stored by the last update. update captures that region through LegacyBlurCapture at
 * 1/LOW_RES_SCALE size with padding, blurs it with VariableBoxBlur and writes the result into a
 * reused bitmap. draw paints whatever update last stored, and clear frees the bitmap and the
 * capture resources.
 */
package app.ixnozo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import expo.modules.bandbbsprogressiveblur.BandbbsProgressiveBlurTargetView
import kotlin.math.ceil

internal class IxnoZoCache {

  private val boxBlur = VariableBoxBlur()
  private val capture = LegacyBlurCapture()
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  private val srcRect = Rect()
  private val dstRect = Rect()

  private var cachedBitmap: Bitmap? = null
  private var cachedX = Int.MIN_VALUE
  private var cachedY = Int.MIN_VALUE
  private var cachedWidth = 0
  private var cachedHeight = 0
  private var blurRadius = -1f
  private var backgroundColor = 0
  private var contentVersion = -1L
  private var targetView: BandbbsProgressiveBlurTargetView? = null
  private var pixels = IntArray(0)
  private val targetLocation = IntArray(2)
  private val viewLocation = IntArray(2)

  fun needsUpdate(
    view: View,
    target: BandbbsProgressiveBlurTargetView?,
    radius: Float,
    neutralColor: Int
  ): Boolean {
    if (target == null || view.width <= 0 || view.height <= 0 || !target.isAttachedToWindow) {
      // With no usable target or an empty view, an update is needed only to drop a bitmap that is
      // still cached, which update then does by calling clear.
      return cachedBitmap != null
    }

    target.getLocationInWindow(targetLocation)
    view.getLocationInWindow(viewLocation)
    // This is the view's offset from the target in window coordinates. update reads these arrays
    // again after calling needsUpdate, so needsUpdate must fill them first within the same call.
    val x = viewLocation[0] - targetLocation[0]
    val y = viewLocation[1] - targetLocation[1]

    return targetView !== target ||
      contentVersion != target.contentVersion ||
      cachedX != x ||
      cachedY != y ||
      blurRadius != radius ||
      backgroundColor != neutralColor ||
      cachedWidth != view.width ||
      cachedHeight != view.height
  }

  fun update(
    view: View,
    target: BandbbsProgressiveBlurTargetView?,
    radius: Float,
    neutralColor: Int
  ): Boolean {
    if (!needsUpdate(view, target, radius, neutralColor)) return false
    if (target == null || view.width <= 0 || view.height <= 0 || !target.isAttachedToWindow) {
      clear()
      return true
    }

    // Returning here leaves the stored fields untouched, so the next needsUpdate still reports a
    // change and the capture is retried.
    val content = target.contentRenderNode ?: return false
    if (!content.hasDisplayList()) return false

    // Locations were filled in by needsUpdate.
    val x = viewLocation[0] - targetLocation[0]
    val y = viewLocation[1] - targetLocation[1]
    targetView = target
    contentVersion = target.contentVersion
    cachedX = x
    cachedY = y
    blurRadius = radius
    backgroundColor = neutralColor
    cachedWidth = view.width
    cachedHeight = view.height

    val downscale = LOW_RES_SCALE
    // Sigma and sizes are in downscaled pixels. With radius 12 and a 100x50 view, sigma is 3 and
    // padding is 4, so the blurred area is 25x13 and the capture is 33x21.
    val sigma = radius / downscale
    val padding = ceil(sigma).toInt() + 1
    val blurWidth = ceil(view.width / downscale).toInt()
    val blurHeight = ceil(view.height / downscale).toInt()
    val captureWidth = blurWidth + padding * 2
    val captureHeight = blurHeight + padding * 2

    val source = try {
      capture.capture(
        content = content,
        width = captureWidth,
        height = captureHeight,
        captureX = x,
        captureY = y,
        padding = padding,
        downscale = downscale,
        clearColor = neutralColor
      )
    } finally {
      // The target's screen display list is refreshed after every capture attempt, including one
      // that throws.
      target.refreshScreenDisplayList()
    }

    // The stored fields already hold the new values here, so after a failed capture the older
    // bitmap stays until one of them changes again.
    if (source == null) return false

    try {
      val pixelCount = captureWidth * captureHeight
      if (pixels.size != pixelCount) pixels = IntArray(pixelCount)
      source.getPixels(pixels, 0, captureWidth, 0, 0, captureWidth, captureHeight)
    } finally {
      // The captured bitmap is only a temporary copy; its pixels now live in the pixels array.
      source.recycle()
    }

    val previous = cachedBitmap
    // The output bitmap is reallocated only when the capture size changes.
    if (previous == null || previous.width != captureWidth || previous.height != captureHeight) {
      previous?.recycle()
      cachedBitmap = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888).apply {
        density = Bitmap.DENSITY_NONE
      }
    }
    val blurred = checkNotNull(cachedBitmap)

    // Passing padding as the first blurred row makes the radius ramp from zero at the top of the
    // visible area to sigma at its bottom. The padding rows above use zero, and the rows below use
    // sigma.
    boxBlur.blur(pixels, captureWidth, captureHeight, sigma, padding, blurHeight)
    blurred.setPixels(pixels, 0, captureWidth, 0, 0, captureWidth, captureHeight)
    // Only the unpadded region is drawn, and it is stretched to the view's full size, which scales
    // it back up by LOW_RES_SCALE.
    srcRect.set(padding, padding, padding + blurWidth, padding + blurHeight)
    dstRect.set(0, 0, view.width, view.height)
    return true
  }

  fun draw(canvas: Canvas) {
    cachedBitmap?.let { canvas.drawBitmap(it, srcRect, dstRect, paint) }
  }

  fun clear() {
    // The renderer and reader are released too, so the next update rebuilds them.
    capture.close()
    cachedBitmap?.recycle()
    cachedBitmap = null
    pixels = IntArray(0)
    targetView = null
    contentVersion = -1L
  }

  private companion object {
    const val LOW_RES_SCALE = 4f
  }
}

/*
 * Passes the Bitmap taken from the second argument to the sink, first flagging it as having alpha
 * when the sink asks, and returns false on null input.
 */
package app.bitmap

import android.graphics.Bitmap
import J4.a_2

object BitmapAlphaApplier {
  @JvmStatic
  fun apply(sink: BitmapSink?, closeableBitmap: a_2<Bitmap>?): Boolean {
    if (sink == null || closeableBitmap == null) return false
    val bitmap = closeableBitmap.get()
    if (sink.shouldApplyAlpha()) {
      bitmap.setHasAlpha(true)
    }
    sink.accept(bitmap)
    return true
  }
}

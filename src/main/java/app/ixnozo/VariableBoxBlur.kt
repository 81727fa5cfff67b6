package app.ixnozo

import kotlin.math.roundToInt

internal class VariableBoxBlur {

  private var buffer = IntArray(0)
  private var channelSums = Array(CHANNEL_COUNT) { IntArray(0) }

  /**
   * Blurs in place with a box whose radius depends only on the row, horizontally then vertically.
   */
  fun blur(
    pixels: IntArray,
    width: Int,
    height: Int,
    sigma: Float,
    captureBlurTop: Int,
    blurHeight: Int
  ) {
    if (buffer.size != pixels.size) buffer = IntArray(pixels.size)
    // Prefix sums need one slot more than the longest line.
    val maxSize = maxOf(width, height) + 1
    if (channelSums[0].size < maxSize) {
      channelSums = Array(CHANNEL_COUNT) { IntArray(maxSize) }
    }

    // Horizontal pass into the buffer, radius depending on the row.
    for (y in 0 until height) {
      val row = y * width
      accumulateLine(pixels, row, stride = 1, count = width)
      val radius = computeRadius(sigma, captureBlurTop, blurHeight, y)
      for (x in 0 until width) {
        // Windows are clipped at the edges, so border pixels average fewer samples instead of
        // reading outside.
        val left = (x - radius).coerceAtLeast(0)
        val right = (x + radius + 1).coerceAtMost(width)
        buffer[row + x] = windowAverage(left, right)
      }
    }

    // Vertical pass back into the pixels.
    for (x in 0 until width) {
      // The stride walks one column of the row-blurred buffer.
      accumulateLine(buffer, x, stride = width, count = height)
      for (y in 0 until height) {
        val radius = computeRadius(sigma, captureBlurTop, blurHeight, y)
        val top = (y - radius).coerceAtLeast(0)
        val bottom = (y + radius + 1).coerceAtMost(height)
        pixels[x + y * width] = windowAverage(top, bottom)
      }
    }
  }

  // Radius grows linearly from zero at captureBlurTop to sigma at blurHeight below it.
  private fun computeRadius(sigma: Float, captureBlurTop: Int, blurHeight: Int, y: Int): Int {
    // Depth is clamped to 0..1; blurHeight below 1 is treated as 1 to avoid dividing by zero.
    val depth = ((y - captureBlurTop).toFloat() / blurHeight.coerceAtLeast(1)).coerceIn(0f, 1f)
    return (sigma * depth).roundToInt()
  }

  // Builds per-channel prefix sums along a line of pixels.
  private fun accumulateLine(pixels: IntArray, offset: Int, stride: Int, count: Int) {
    for (shift in 0 until CHANNEL_COUNT) {
      val sums = channelSums[shift]
      sums[0] = 0
      var sum = 0
      for (i in 0 until count) {
        // Each of the four bytes, alpha included, is summed separately; a line of 255s stays far
        // below Int overflow.
        sum += (pixels[offset + i * stride] ushr (shift * Byte.SIZE_BITS)) and 0xff
        sums[i + 1] = sum
      }
    }
  }

  // Packs the per-channel average over [from, to) back into one color.
  private fun windowAverage(from: Int, to: Int): Int {
    val span = to - from
    var result = 0
    for (shift in 0 until CHANNEL_COUNT) {
      val sums = channelSums[shift]
      // Span is at least 1 because to exceeds from for every window built above.
      result = result or (((sums[to] - sums[from]) / span) shl (shift * Byte.SIZE_BITS))
    }
    return result
  }

  private companion object {
    const val CHANNEL_COUNT = 4
  }
}

/*
 * Renders a RenderNode offscreen into an ImageReader surface and returns the frame as a software
 * bitmap. capture records the content into its own node, offset by the padding, scaled by one over
 * downscale and shifted so that the capture point lands at the padding corner. It then draws that
 * node synchronously through a HardwareRenderer. The renderer and reader persist between calls and
 * are rebuilt only when the size changes. close releases both, and any RuntimeException during
 * capture closes them before null is returned.
 */
package app.ixnozo

import android.graphics.Bitmap
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader

internal class LegacyBlurCapture : AutoCloseable {

  private var renderer: HardwareRenderer? = null
  private var imageReader: ImageReader? = null
  private val contentNode = RenderNode(NODE_NAME)

  fun capture(
    content: RenderNode,
    width: Int,
    height: Int,
    captureX: Int,
    captureY: Int,
    padding: Int,
    downscale: Float,
    clearColor: Int
  ): Bitmap? {
    if (!content.hasDisplayList()) return null

    try {
      var reader = imageReader
      if (reader == null || reader.width != width || reader.height != height) {
        // The old renderer and reader are released before a resized pair replaces them.
        close()
        reader = ImageReader.newInstance(
          width,
          height,
          PixelFormat.RGBA_8888,
          MAX_IMAGES,
          GPU_USAGE
        )
        imageReader = reader

        val newRenderer = HardwareRenderer()
        newRenderer.setSurface(reader.surface)
        newRenderer.setContentRoot(contentNode)
        newRenderer.setOpaque(false)
        renderer = newRenderer
      }

      // Record the content shifted by the padding and scaled down to the capture size.
      contentNode.setPosition(0, 0, width, height)
      val canvas = contentNode.beginRecording(width, height)
      try {
        canvas.drawColor(clearColor)
        canvas.translate(padding.toFloat(), padding.toFloat())
        val inverseScale = 1f / downscale
        canvas.scale(inverseScale, inverseScale)
        canvas.translate(-captureX.toFloat(), -captureY.toFloat())
        canvas.drawRenderNode(content)
      } finally {
        contentNode.endRecording()
      }

      // setWaitForPresent blocks until the frame reaches the reader's surface, so the image
      // acquired next holds this frame.
      checkNotNull(renderer)
        .createRenderRequest()
        .setWaitForPresent(true)
        .syncAndDraw()

      // acquireLatestImage can return null when no frame is available, which makes the result
      // null. use closes the image after it has been read.
      return imageReader
        ?.acquireLatestImage()
        ?.use(::readBitmap)
    } catch (_: RuntimeException) {
      close()
      return null
    }
  }

  // Copies the hardware-backed frame into a regular software bitmap.
  private fun readBitmap(image: Image): Bitmap? =
    image.hardwareBuffer?.use { buffer ->
      val wrapped = Bitmap.wrapHardwareBuffer(buffer, null) ?: return null
      try {
        // A hardware bitmap cannot be read with getPixels, so it is copied into a software
        // ARGB_8888 bitmap, and the wrapper is recycled once the copy is made.
        wrapped.copy(Bitmap.Config.ARGB_8888, false)
      } finally {
        wrapped.recycle()
      }
    }

  override fun close() {
    renderer?.destroy()
    renderer = null
    imageReader?.close()
    imageReader = null
    contentNode.discardDisplayList()
  }

  companion object {
    private const val MAX_IMAGES = 2
    private const val GPU_USAGE =
      HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
    private const val NODE_NAME = "ExampleLegacyBlurCapture"
  }
}

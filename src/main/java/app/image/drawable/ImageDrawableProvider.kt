/*
 * Supplies drawables only for DrawableImage sources, returning the drawable they already hold;
 * other sources are declined.
 */
package app.image.drawable

import provider.DrawableProvider
import image.DrawableImage
import image.ImageSource

import android.graphics.drawable.Drawable

class ImageDrawableProvider : DrawableProvider {
  override fun canHandle(image: ImageSource): Boolean =
    image is DrawableImage

  override fun getDrawable(image: ImageSource): Drawable? =
    (image as? DrawableImage)?.drawable
}

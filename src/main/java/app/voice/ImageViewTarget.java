/*
 * Sets a bitmap on the view only if it is non-null and the view's tag still equals key, ignoring
 * results for a view since tagged with another key.
 */
package app.voice;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.function.Consumer;

public final class ImageViewTarget implements Consumer<Bitmap> {
  public final String key;
  public final ImageView imageView;

  public ImageViewTarget(String key, ImageView imageView) {
    this.key = key;
    this.imageView = imageView;
  }

  @Override
  public void accept(Bitmap bitmap) {
    if (bitmap != null && key.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
  }
}

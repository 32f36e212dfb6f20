package app.voice;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache extends LruCache<String, Bitmap> {

    @Override
    public final int sizeOf(String key, Bitmap bitmap) {
        // Sizes are in KiB with a minimum of 1, so maxSize is a KiB budget.
        return Math.max(1, bitmap.getByteCount() / 1024);
    }

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }
}

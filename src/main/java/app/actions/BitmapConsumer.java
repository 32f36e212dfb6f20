/*
 * Receives a loaded bitmap and applies it to a text view through the activity. Results that are
 * null, that are the same object as the bitmap already in place, or that arrive after the activity
 * is destroyed are skipped.
 */
package app.actions;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.telteto.app.MainActivity;

import java.util.List;
import java.util.function.Consumer;

public final class BitmapConsumer implements Consumer {
    public final int sizeHint;
    /**
     * Bitmap already applied when the load began. A result that is this very object is not applied
     * a second time.
     */
    public final Bitmap lastBitmap;
    public final String key;
    public final TextView target;
    public final MainActivity activity;

    public BitmapConsumer(MainActivity activity, Bitmap bitmap2, TextView textView, String str, int i) {
        this.activity = activity;
        this.lastBitmap = bitmap2;
        this.target = textView;
        this.key = str;
        this.sizeHint = i;
    }

    @Override
    public final void accept(Object obj) {
        Bitmap bitmap = (Bitmap) obj;
        if (bitmap == null || bitmap == this.lastBitmap || this.activity.isDestroyed()) {
            return;
        }
        this.activity.applyBitmap(this.target, this.key, bitmap, this.sizeHint);
    }
}

/*
 * Deferred work for VoicePicker, posted from its layout listener: kind 0 resizes the tiles, and
 * any other kind scrolls the viewport so that the selected voice's tile is centered.
 */
package app.voice;

import android.widget.HorizontalScrollView;

import java.util.Iterator;

public final class ScrollRunnable implements Runnable {

    public final int kind;
    public final VoicePicker picker;

    public ScrollRunnable(VoicePicker picker, int kind) {
        this.kind = kind;
        this.picker = picker;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            picker.resizeItems();
            break;
        default:
            VoicePicker picker = this.picker;
            HorizontalScrollView viewport = picker.scroller;
            Iterator rows = picker.items.iterator();
            while (rows.hasNext()) {
                VoiceEntry row = (VoiceEntry) rows.next();
                if (row.voice.id.equals(picker.selectedId)) {
                    // A zero width means the tile is not laid out yet; returning with
                    // scrollPending still set lets a later layout pass try again.
                    if (row.item.getWidth() != 0) {
                        // Center the selected tile, unless it already fits without scrolling.
                        int scrollable = row.item.getRight() <= viewport.getWidth()
                            ? 0 : row.item.getLeft() - (viewport.getWidth() - row.item.getWidth()) / 2;
                        // Example: a viewport 400 wide and a 90-wide tile at left 500 give 500 -
                        // 155 = 345; a negative result is clamped to 0.
                        viewport.scrollTo(Math.max(0, scrollable), 0);
                        picker.scrollPending = false;
                    }
                    return;
                }
            }
            // No tile has the selected id, so there is nothing left to center.
            picker.scrollPending = false;
            break;
        }
    }
}

/*
 * Bundles one voice with the views that VoicePicker built for its tile: the clickable item, the
 * portrait frame, the image, the spinner and the label. Selection, resizing and scrolling reach
 * all of them through this entry. Equality and hashing combine all six fields, and the views,
 * which do not override equals, compare by identity.
 */
package app.voice;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

public final class VoiceEntry extends MapPutHelper {
    public final VoiceInfo voice;
    public final AccessibleLayout item;
    public final FrameLayout frame;
    public final ImageView avatar;
    public final ProgressBar progress;
    public final TextView label;

    /**
     * No argument may be null, because equals and hashCode call methods on every field directly.
     */
    public VoiceEntry(VoiceInfo voice,
               AccessibleLayout item,
               FrameLayout frame,
               ImageView avatar,
               ProgressBar progress,
               TextView label) {
        this.voice = voice;
        this.item = item;
        this.frame = frame;
        this.avatar = avatar;
        this.progress = progress;
        this.label = label;
    }

    @Override
    public boolean equals(Object obj) {
        // Unlike VoiceInfo, this compares fields with direct equals calls rather than
        // Objects.equals.
        return (obj instanceof VoiceEntry)
            && (this.voice.equals(((VoiceEntry) obj).voice))
            && (this.item.equals(((VoiceEntry) obj).item))
            && (this.frame.equals(((VoiceEntry) obj).frame))
            && (this.avatar.equals(((VoiceEntry) obj).avatar))
            && (this.progress.equals(((VoiceEntry) obj).progress))
            && (this.label.equals(((VoiceEntry) obj).label));
    }

    @Override
    public int hashCode() {
        int hc = 0;
        // Folds the six field hashes in constructor order, multiplying by 31 and starting from 0.
        hc = hc * 31 + this.voice.hashCode();
        hc = hc * 31 + this.item.hashCode();
        hc = hc * 31 + this.frame.hashCode();
        hc = hc * 31 + this.avatar.hashCode();
        hc = hc * 31 + this.progress.hashCode();
        hc = hc * 31 + this.label.hashCode();
        return hc;
    }

    /**
     * Labels the fields a to f in constructor order: voice, item, frame, avatar, progress, label.
     */
    @Override
    public String toString() {
        Object[] values = new Object[6];
        values[0] = voice;
        values[1] = item;
        values[2] = frame;
        values[3] = avatar;
        values[4] = progress;
        values[5] = label;
        String[] names;
        if ("a;b;c;d;e;f".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(VoiceEntry.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}

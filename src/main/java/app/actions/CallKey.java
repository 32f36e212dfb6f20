/*
 * A value key pairing a voice with a text. Equality, hashing and the string form all use both
 * fields, so two keys built from equal parts can replace each other in a hash map or set.
 */
package app.actions;

import java.util.Objects;

import app.callflow.state.MapPutHelper;
import app.voice.VoiceInfo;

public final class CallKey extends MapPutHelper {
    public final VoiceInfo voice;
    public final String text;

    public CallKey(VoiceInfo voice, String text) {
        this.voice = voice;
        this.text = text;
    }

    @Override
    public final boolean equals(Object object) {
        // Equal only when both fields match by Objects.equals, so a null field matches only
        // another null.
        if (object instanceof CallKey) {
            CallKey other = (CallKey) object;
            if (Objects.equals(voice, other.voice) && Objects.equals(text, other.text)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Computes 31 * hash(voice) + hash(text), where a null field contributes 0. For example,
        // hashes 2 and 5 give 67.
        int hash = Objects.hashCode(voice) * 31;
        return Objects.hashCode(text) + hash;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[2];
        int i = 0;
        values[0] = voice;
        values[1] = text;
        String[] names;
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            // Splitting "a;b" gives the labels "a" and "b", paired by index with voice and text.
            // The output therefore ends like "a=<voice>, b=<text>]".
            names = "a;b".split(";");
        }
        Class<CallKey> type = CallKey.class;
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(type, builder, "[");
        for (; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // No separator is written after the last pair.
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}

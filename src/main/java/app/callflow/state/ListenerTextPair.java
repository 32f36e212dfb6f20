/*
 * Holds a speaker and a text as one immutable value. Equality, hash and string form all depend on
 * both fields, so two pairs with equal parts behave as the same map key or set entry.
 */
package app.callflow.state;

import java.util.Objects;

import app.actions.MiscUtil;

public final class ListenerTextPair extends MapPutHelper {
    public final Speaker listener;
    public final String text;

    public ListenerTextPair(Speaker listener, String text) {
        this.listener = listener;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Speaker getListener() {
        return listener;
    }

    @Override
    public boolean equals(Object o) {
        // Null and objects of any other class compare unequal, and either field may itself be
        // null.
        if (!(o instanceof ListenerTextPair)) return false;
        ListenerTextPair pair = (ListenerTextPair) o;
        return Objects.equals(listener, pair.listener) && Objects.equals(text, pair.text);
    }

    @Override
    public int hashCode() {
        // A null field hashes as zero, so a pair whose listener and text are both null hashes to
        // 0.
        int hash = Objects.hashCode(listener) * 31;
        return Objects.hashCode(text) + hash;
    }

    @Override
    public String toString() {
        Object[] values = {listener, text};
        String[] names;
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(ListenerTextPair.class, builder, "[");
        // The labels a and b line up by index with the values array, so the output reads like
        // ListenerTextPair[a=<listener>, b=<text>].
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}

/*
 * Immutable pairing of a time with a Runnable, implementing QueueItem like ChunkData. Equality,
 * hashing and the labelled toString cover both fields.
 */
package app.callflow.service;

import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

public final class TimedTask extends MapPutHelper implements QueueItem {
    public final long time;
    public final Runnable action;

    public TimedTask(long time, Runnable action) {
        this.time = time;
        this.action = action;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof TimedTask) {
            TimedTask other = (TimedTask) o;
            // Objects.equals defers to the action's own equals. For a lambda, or a class that does
            // not override equals, that is identity, so tasks match only when they share the same
            // action object and time.
            if (time == other.time && Objects.equals(action, other.action)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // For example, time 10 with a null action hashes to 10 * 31 + 0 = 310.
        int result = Long.hashCode(time) * 31;
        return Objects.hashCode(action) + result;
    }

    @Override
    public final String toString() {
        // The action prints through its own toString under label b, after the time under label a.
        Object[] values = {time, action};
        String[] names;
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(TimedTask.class, builder, "[");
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

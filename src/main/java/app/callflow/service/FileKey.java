/*
 * Immutable value that pairs a File with a name and a timestamp. Equality and hashing cover all
 * three fields, so it can serve as a map or set key.
 */
package app.callflow.service;

import java.io.File;
import java.util.Objects;

import app.actions.MiscUtil;
import app.callflow.state.MapPutHelper;

public final class FileKey extends MapPutHelper {
    public final File file;
    public final String name;
    public final long timestamp;

    public FileKey(File file, String name, long timestamp) {
        this.file = file;
        this.name = name;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof FileKey) {
            FileKey other = (FileKey) o;
            // The timestamp is compared first as a primitive check. File and name go through
            // Objects.equals, so a null field matches only null.
            if (timestamp == other.timestamp && Objects.equals(file, other.file) && Objects.equals(name, other.name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash folds the fields in timestamp, file, name order with multiplier 31. For
        // example, timestamp 2 with null file and name gives (2 * 31 + 0) * 31 + 0 = 1922.
        int result = Long.hashCode(timestamp) * 31;
        result = (Objects.hashCode(file) + result) * 31;
        return Objects.hashCode(name) + result;
    }

    @Override
    public final String toString() {
        // Values print in declaration order under the labels a, b and c split from the literal.
        Object[] values = {file, name, timestamp};
        String[] names;
        if ("a;b;c".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(FileKey.class, builder, "[");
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

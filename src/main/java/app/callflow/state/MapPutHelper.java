/*
 * Null-checks key and the entry's value, stores the value under key1, and returns the value it
 * replaced, or null when key1 was absent.
 */
package app.callflow.state;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class MapPutHelper {
    public static Object putEntry(Object key, Map.Entry entry, HashMap map, Object key1) {
        Objects.requireNonNull(key);
        Object value = entry.getValue();
        Objects.requireNonNull(value);
        var prev = (Object) map.put(key1, value);
        return prev;
    }
}

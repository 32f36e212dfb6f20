/*
 * Copies elements in order into an array-sized list; any null element throws NullPointerException
 * and no list is returned, while an empty array yields an empty list.
 */
package app.callflow.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Copies an array into an unmodifiable list, rejecting null elements.
 */
public abstract class ObjectLists {
    public static List<Object> toUnmodifiableList(Object[] objects) {
        ArrayList<Object> list = new ArrayList<>(objects.length);
        for (Object object : objects) {
            Objects.requireNonNull(object);
            list.add(object);
        }
        return Collections.unmodifiableList(list);
    }
}

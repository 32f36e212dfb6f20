package a0;

import android.util.SparseArray;

import java.util.HashMap;

import app.event.c_2;

/**
 * Two-way mapping between c_2 values and integer codes.
 */
public abstract class a_2 {

    public static final HashMap<c_2, Integer> b = new HashMap<>();
    public static final SparseArray<c_2> a = new SparseArray<>();

    static {
        b.put(c_2.DEFAULT, 0);
        b.put(c_2.VERY_LOW, 1);
        b.put(c_2.HIGHEST, 2);

        // The reverse table is derived from b, so adding an entry to b keeps both in step.
        for (c_2 priority : b.keySet()) {
            a.append(b.get(priority), priority);
        }
    }

    /**
     * An unmapped value, including null, throws rather than defaulting.
     */
    public static int a(c_2 priority) {
        Integer resultInt = b.get(priority);
        if (resultInt == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
        return resultInt;
    }

    public static c_2 b(int priorityValue) {
        c_2 resultEnum = a.get(priorityValue);
        if (resultEnum == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
        }
        return resultEnum;
    }
}

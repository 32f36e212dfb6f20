package a0;

import android.util.SparseArray;

import java.util.HashMap;

import app.event.c_2;

/**
 * Two-way mapping between c_2 values and integer codes.
 */
public abstract class PriorityMapping {

    public static final HashMap<c_2, Integer> PRIORITY_CODES = new HashMap<>();
    public static final SparseArray<c_2> PRIORITIES = new SparseArray<>();

    static {
        PRIORITY_CODES.put(c_2.DEFAULT, 0);
        PRIORITY_CODES.put(c_2.VERY_LOW, 1);
        PRIORITY_CODES.put(c_2.HIGHEST, 2);

        // The reverse table is derived from PRIORITY_CODES, so adding an entry there keeps both in step.
        for (c_2 priority : PRIORITY_CODES.keySet()) {
            PRIORITIES.append(PRIORITY_CODES.get(priority), priority);
        }
    }

    /**
     * An unmapped value, including null, throws rather than defaulting.
     */
    public static int toInt(c_2 priority) {
        Integer resultInt = PRIORITY_CODES.get(priority);
        if (resultInt == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
        return resultInt;
    }

    public static c_2 valueOf(int priorityValue) {
        c_2 resultEnum = PRIORITIES.get(priorityValue);
        if (resultEnum == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
        }
        return resultEnum;
    }
}

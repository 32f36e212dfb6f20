package com.google.android.datatransport.runtime.util;

import android.util.SparseArray;

import java.util.HashMap;

import com.google.android.datatransport.Priority;

/**
 * Two-way mapping between Priority values and integer codes.
 */
public abstract class PriorityMapping {

    public static final HashMap<Priority, Integer> PRIORITY_CODES = new HashMap<>();
    public static final SparseArray<Priority> PRIORITIES = new SparseArray<>();

    static {
        PRIORITY_CODES.put(Priority.DEFAULT, 0);
        PRIORITY_CODES.put(Priority.VERY_LOW, 1);
        PRIORITY_CODES.put(Priority.HIGHEST, 2);

        // The reverse table is derived from PRIORITY_CODES, so adding an entry there keeps both in step.
        for (Priority priority : PRIORITY_CODES.keySet()) {
            PRIORITIES.append(PRIORITY_CODES.get(priority), priority);
        }
    }

    /**
     * An unmapped value, including null, throws rather than defaulting.
     */
    public static int toInt(Priority priority) {
        Integer resultInt = PRIORITY_CODES.get(priority);
        if (resultInt == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
        return resultInt;
    }

    public static Priority valueOf(int priorityValue) {
        Priority resultEnum = PRIORITIES.get(priorityValue);
        if (resultEnum == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
        }
        return resultEnum;
    }
}

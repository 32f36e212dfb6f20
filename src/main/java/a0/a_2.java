package a0;

import android.util.SparseArray;

import java.util.HashMap;

import com.google.android.datatransport.Priority;

/**
 * Two-way mapping between Priority values and integer codes.
 */
public abstract class a_2 {

    public static final HashMap<Priority, Integer> b = new HashMap<>();
    public static final SparseArray<Priority> a = new SparseArray<>();

    static {
        b.put(Priority.DEFAULT, 0);
        b.put(Priority.VERY_LOW, 1);
        b.put(Priority.HIGHEST, 2);

        // The reverse table is derived from b, so adding an entry to b keeps both in step.
        for (Priority priority : b.keySet()) {
            a.append(b.get(priority), priority);
        }
    }

    /**
     * An unmapped value, including null, throws rather than defaulting.
     */
    public static int a(Priority priority) {
        Integer resultInt = b.get(priority);
        if (resultInt == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
        return resultInt;
    }

    public static Priority b(int priorityValue) {
        Priority resultEnum = a.get(priorityValue);
        if (resultEnum == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
        }
        return resultEnum;
    }
}

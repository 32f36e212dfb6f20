// Stand-in for the protobuf-lite repeated int list of the Play Billing library: d appends an int
// (AppUtil.parsePacked, AppUtil.parseRepeatedField).
package com.google.android.gms.internal.play_billing;

import java.util.Arrays;

public final class a2 implements d2 {
    private int[] values = new int[10];
    private int size;

    public void d(int value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    @Override public boolean add(Object element) {
        d((Integer) element);
        return true;
    }
}

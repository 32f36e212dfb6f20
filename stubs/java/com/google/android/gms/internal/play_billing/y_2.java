// Stand-in for the array-backed immutable list that Play Billing bundles (obfuscated play_billing.y_2,
// Guava's RegularImmutableList); e is the empty list.
package com.google.android.gms.internal.play_billing;

public final class y_2 extends u {
    public static final y_2 e = new y_2(new Object[0]);

    private final Object[] items;

    y_2(Object[] items) {
        this.items = items;
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}

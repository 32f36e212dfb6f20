// Stand-in for the immutable list that Play Billing bundles (obfuscated play_billing.u, Guava's ImmutableList):
// j(collection) copies a collection; b is the shared iterator over the empty list.
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;
import java.util.Collection;

public abstract class u extends AbstractList {
    public static final s_2 b = new s_2(new Object[0]);

    public static u j(Collection collection) {
        Object[] items = collection.toArray();
        for (Object item : items) {
            if (item == null) {
                throw new NullPointerException("at index " + java.util.Arrays.asList(items).indexOf(null));
            }
        }
        return items.length == 0 ? y_2.e : new y_2(items);
    }
}

// Stand-in for the unmodifiable list iterator that Play Billing bundles (obfuscated play_billing.s_2).
package com.google.android.gms.internal.play_billing;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class s_2 implements ListIterator {
    private final Object[] items;
    private int position;

    s_2(Object[] items) {
        this.items = items;
    }

    @Override public boolean hasNext() { return position < items.length; }
    @Override public Object next() { if (!hasNext()) throw new NoSuchElementException(); return items[position++]; }
    @Override public boolean hasPrevious() { return position > 0; }
    @Override public Object previous() { if (!hasPrevious()) throw new NoSuchElementException(); return items[--position]; }
    @Override public int nextIndex() { return position; }
    @Override public int previousIndex() { return position - 1; }
    @Override public void remove() { throw new UnsupportedOperationException(); }
    @Override public void set(Object o) { throw new UnsupportedOperationException(); }
    @Override public void add(Object o) { throw new UnsupportedOperationException(); }
}

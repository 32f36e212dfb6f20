// Stand-in for the Play Billing library's unmodifiable iterator base that app.collect.IndexIterator extends:
// remove is refused.
package com.google.android.gms.internal.play_billing;

import java.util.Iterator;

public abstract class e0_2 implements Iterator {
    // The argument only tells the subclasses apart in the library; nothing here depends on it.
    public e0_2(int kind) {
    }

    @Override public final void remove() {
        throw new UnsupportedOperationException();
    }
}

// Stand-in for the Play Billing library's resolvable future base, as AppUtil.createFuture and
// AppUtil.compareAndSetRunner use it: value holds the outcome, f sets it atomically, c wakes the threads
// waiting on the future.
package com.google.android.gms.internal.play_billing;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class i4 {
    public volatile Object value;

    public static final Helper f = new Helper();

    public static void c(i4 future) {
        synchronized (future) {
            future.notifyAll();
        }
    }

    public static final class Helper {
        private static final AtomicReferenceFieldUpdater<i4, Object> VALUE =
                AtomicReferenceFieldUpdater.newUpdater(i4.class, Object.class, "value");

        public boolean casValue(i4 future, Object expected, Object update) {
            return VALUE.compareAndSet(future, expected, update);
        }
    }
}

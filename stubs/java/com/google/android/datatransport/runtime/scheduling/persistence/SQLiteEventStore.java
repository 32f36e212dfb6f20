// Stand-in for the datatransport guard implementation that app.voice.DispatchRunnable (kind 1) casts the
// scheduler's guard to: runCriticalSection runs the section while holding this guard's lock.
package com.google.android.datatransport.runtime.scheduling.persistence;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class SQLiteEventStore implements SynchronizationGuard {
    @Override public void runCriticalSection(Runnable section) {
        synchronized (this) {
            section.run();
        }
    }
}

// Stand-in for the datatransport synchronization guard held by the scheduler (DefaultScheduler.guard):
// runCriticalSection runs a critical section under the guard.
package com.google.android.datatransport.runtime.synchronization;

public interface SynchronizationGuard {
    void runCriticalSection(Runnable section);
}

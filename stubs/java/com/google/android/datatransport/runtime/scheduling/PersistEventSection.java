// Stand-in for the datatransport critical section that stores a scheduled event
// (app.voice.DispatchRunnable, kind 1): run adds the transport context and event to the scheduler's
// accepted events.
package com.google.android.datatransport.runtime.scheduling;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

public final class PersistEventSection implements Runnable {
    public final DefaultScheduler scheduler;
    public final TransportContext context;
    public final EventInternal event;
    public final int kind;

    public PersistEventSection(DefaultScheduler scheduler, TransportContext context, EventInternal event, int kind) {
        this.scheduler = scheduler;
        this.context = context;
        this.event = event;
        this.kind = kind;
    }

    @Override public void run() {
        synchronized (scheduler.acceptedEvents) {
            scheduler.acceptedEvents.add(new Object[]{context, event});
        }
    }
}

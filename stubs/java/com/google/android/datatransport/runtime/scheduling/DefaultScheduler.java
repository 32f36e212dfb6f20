// Stand-in for the datatransport default scheduler as app.voice.DispatchRunnable (kind 1) reads it: LOGGER
// is its logger, backendRegistry the backend registry, guard the guard, acceptedEvents the events accepted
// for storage (added by PersistEventSection).
package com.google.android.datatransport.runtime.scheduling;

import app.registry.SchedulerRegistry;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DefaultScheduler {
    public static final Logger LOGGER = Logger.getLogger(DefaultScheduler.class.getName());

    public SchedulerRegistry backendRegistry;
    public final List<Object[]> acceptedEvents = new ArrayList<>();
    public SynchronizationGuard guard;
}

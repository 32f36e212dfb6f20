// Stand-in for the datatransport default scheduler that app.voice.PortraitLoader.get builds from its parts.
package app.scheduler;

import app.guard.SchedulerGuard;
import app.registry.SchedulerRegistry;
import app.store.SchedulerStore;

import com.google.android.gms.internal.play_billing.n_2;

import java.util.concurrent.Executor;

/**
 * This stub only holds its five parts; the datatransport default scheduler also schedules events.
 */
public final class Scheduler {
    public final Executor executor;
    public final SchedulerRegistry registry;
    public final n_2 work;
    public final SchedulerStore store;
    public final SchedulerGuard guard;

    public Scheduler(Executor executor, SchedulerRegistry registry, n_2 work, SchedulerStore store, SchedulerGuard guard) {
        this.executor = executor;
        this.registry = registry;
        this.work = work;
        this.store = store;
        this.guard = guard;
    }
}

// Stand-in for the datatransport critical section that stores a scheduled event
// (app.voice.DispatchRunnable, kind 1): run adds the transport context and event to the scheduler's
// accepted events.
package v;

public final class a_2 implements Runnable {
    public final b scheduler;
    public final q.j_2 context;
    public final q.i event;
    public final int kind;

    public a_2(b scheduler, q.j_2 context, q.i event, int kind) {
        this.scheduler = scheduler;
        this.context = context;
        this.event = event;
        this.kind = kind;
    }

    @Override public void run() {
        synchronized (scheduler.d) {
            scheduler.d.add(new Object[]{context, event});
        }
    }
}

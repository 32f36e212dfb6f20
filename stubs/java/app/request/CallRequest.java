// Stand-in for datatransport's WorkInitializer (renamed app.request.CallRequest): its executor, and the
// scheduling work that app.call.TaskRunnable kind 5 hands to that executor (as StateTask kind 8).
package app.request;

public final class CallRequest {
    public final Object executor;
    public final Runnable scheduleContexts;

    public CallRequest(Object executor, Runnable scheduleContexts) {
        this.executor = executor;
        this.scheduleContexts = scheduleContexts;
    }
}

// Stand-in for the datatransport synchronization guard given to the scheduler by
// app.voice.PortraitLoader.get; no member of it is called.
package app.guard;

public interface SchedulerGuard {
}

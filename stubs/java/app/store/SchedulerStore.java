// Stand-in for the datatransport event store given to the scheduler by app.voice.PortraitLoader.get; no
// member of it is called.
package app.store;

public interface SchedulerStore {
}

// Stand-in for a library part that app.sync.SyncManager's factory role reads from a provider and passes to
// app.service.SyncService; no member of it is called.
package app.store;

public interface LocalStore {
}

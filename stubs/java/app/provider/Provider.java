// Stand-in for the datatransport (javax.inject-style) Provider that app.sync.SyncManager's factory
// role reads its parts from: get returns the provided instance.
package app.provider;

public interface Provider {
    Object get();
}

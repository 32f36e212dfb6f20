// Stand-in for the datatransport Factory interface implemented by app.sync.SyncManager in its factory
// role (the Uploader factory): get builds the service.
package app.factory;

public interface ServiceFactory {
    Object get();
}

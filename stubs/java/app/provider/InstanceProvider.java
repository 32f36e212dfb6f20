// Stand-in for the datatransport dependency-injection provider: get returns the instance. app.core.TaskHolder
// is one; app.voice.PortraitLoader and app.sync.SyncManager read their parts from them in their factory roles.
package app.provider;

public interface InstanceProvider {
    Object get();
}

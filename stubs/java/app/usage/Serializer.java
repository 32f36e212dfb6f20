// Stand-in for a library object that app.sync.SyncManager's factory role creates for app.service.SyncService;
// no member of it is called.
package app.usage;

public final class Serializer {
}

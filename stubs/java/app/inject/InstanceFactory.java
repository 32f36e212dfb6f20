// Stand-in for the datatransport dependency-injection factory: a provider whose get builds a new instance
// on each call (app.voice.PortraitLoader and app.sync.SyncManager in their factory roles).
package app.inject;

import app.provider.InstanceProvider;

public interface InstanceFactory extends InstanceProvider {
}

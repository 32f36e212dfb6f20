// Stand-in for the datatransport backend registry given to the scheduler (app.voice.PortraitLoader.get,
// DefaultScheduler.backendRegistry): get looks a transport backend up by name, null when none is registered.
package app.registry;

import com.google.android.datatransport.runtime.backends.TransportBackend;

public interface SchedulerRegistry {
    TransportBackend get(String backendName);
}

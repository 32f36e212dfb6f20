// Stand-in for the datatransport backend registry given to the scheduler (app.voice.PortraitLoader.get,
// v.b.c): a looks a transport backend up by name, null when none is registered.
package app.registry;

public interface SchedulerRegistry {
    r.f_2 a(String backendName);
}

// Stand-in for the datatransport transport backend that the scheduler's registry returns
// (app.voice.DispatchRunnable, kind 1).
package com.google.android.datatransport.runtime.backends;

public interface TransportBackend {
}

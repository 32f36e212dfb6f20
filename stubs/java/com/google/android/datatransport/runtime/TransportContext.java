// Stand-in for the datatransport transport context read by app.voice.DispatchRunnable (kind 1):
// backendName is the backend name.
package com.google.android.datatransport.runtime;

public class TransportContext {
    public String backendName;
}

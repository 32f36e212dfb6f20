// Stand-in for the datatransport backend that decorates an event before it is stored: decorate returns
// the decorated event (app.voice.DispatchRunnable, kind 1).
package com.google.android.datatransport.cct;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.backends.TransportBackend;

public interface CctTransportBackend extends TransportBackend {
    EventInternal decorate(EventInternal event);
}

// Stand-in for the datatransport schedule callback passed to app.voice.DispatchRunnable's kind-1
// constructor; onSchedule is told the scheduling result (null on success, else the failure).
package com.google.android.datatransport;

public interface TransportScheduleCallback {
    void onSchedule(Exception error);
}

// Stand-in for the datatransport internal event that app.voice.DispatchRunnable (kind 1) schedules; no
// member of it is called.
package com.google.android.datatransport.runtime;

public class EventInternal {
}

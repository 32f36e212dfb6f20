// Stand-in for the datatransport event priority enum, used by runtime.util.PriorityMapping's priority table and app.event.Event.
package com.google.android.datatransport;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}

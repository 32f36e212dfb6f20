// Stand-in for the datatransport event priority enum, used by a0.PriorityMapping's priority table and app.event.Event.
package app.event;

public enum c_2 {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}

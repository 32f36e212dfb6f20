package app.callflow.signal;

/**
 * Marker for the server events that RealtimeEventListener parses and CallSession handles.
 */
public interface ServerEvent {}

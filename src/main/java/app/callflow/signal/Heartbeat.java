package app.callflow.signal;

/**
 * No components, so every Heartbeat equals every other Heartbeat.
 */
public record Heartbeat() implements ClientEvent {}

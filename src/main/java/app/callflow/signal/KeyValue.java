package app.callflow.signal;

/**
 * Neither key nor value is checked; both may be null.
 */
public record KeyValue(String key, String value) implements ClientEvent {}

package app.callflow.signal;

/**
 * An event of a type this app does not handle, or "invalid_json" for text that is not JSON.
 */
public record UnknownEvent( String type ) implements ServerEvent {}

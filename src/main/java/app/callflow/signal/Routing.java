package app.callflow.signal;

/**
 * payload is kept as an opaque string; no format is enforced.
 */
public record Routing( String target, String payload ) implements ClientEvent {}

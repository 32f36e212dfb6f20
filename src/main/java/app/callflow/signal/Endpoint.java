package app.callflow.signal;

/**
 * host and path are stored as given, with no validation.
 */
public record Endpoint(String host, String path) implements ClientEvent {}

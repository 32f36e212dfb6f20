package app.callflow.signal;

/**
 * Holds one name; the record performs no validation on it.
 */
public record Tag( String name ) implements ClientEvent {}

package app.callflow.signal;

/**
 * Two tokens are equal whenever their value strings are equal.
 */
public record Token( String value ) implements ClientEvent {}

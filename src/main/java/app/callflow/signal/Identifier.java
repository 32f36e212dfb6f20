package app.callflow.signal;

/**
 * Equal value strings make two identifiers equal, whatever the instance.
 */
public record Identifier( String value ) implements ClientEvent {}

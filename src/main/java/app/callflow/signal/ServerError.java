package app.callflow.signal;

/**
 * An error event: its code and message.
 */
public record ServerError( String code, String message ) implements ServerEvent {}

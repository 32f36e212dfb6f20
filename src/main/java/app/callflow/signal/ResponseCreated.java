package app.callflow.signal;

/**
 * The server started a response.
 */
public record ResponseCreated( String responseId ) implements ServerEvent {}

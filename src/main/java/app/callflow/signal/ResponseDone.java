package app.callflow.signal;

/**
 * A response ended, with its status (completed, cancelled, failed...).
 */
public record ResponseDone( String responseId, String status ) implements ServerEvent {}

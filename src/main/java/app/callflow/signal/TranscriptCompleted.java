package app.callflow.signal;

/**
 * The user's finished transcript of one speech item.
 */
public record TranscriptCompleted( String transcript, String itemId, String language ) implements ServerEvent {}

package app.callflow.signal;

/**
 * The transcription of one speech item failed.
 */
public record TranscriptFailed( String itemId ) implements ServerEvent {}

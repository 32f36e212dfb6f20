package app.callflow.signal;

/**
 * Part of the user's transcript; a done delta carries the whole text so far.
 */
public record TranscriptDelta( String text, boolean done, String itemId, String language ) implements ServerEvent {}

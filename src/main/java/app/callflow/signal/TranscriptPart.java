package app.callflow.signal;

/**
 * Components are stored unchecked; equality compares speaker and text values.
 */
public record TranscriptPart( String speaker, String text ) implements ClientEvent {}

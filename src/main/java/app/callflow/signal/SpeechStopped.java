package app.callflow.signal;

/**
 * The server heard the user stop speaking.
 */
public record SpeechStopped( String itemId ) implements ServerEvent {}

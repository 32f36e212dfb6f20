package app.callflow.signal;

/**
 * The server heard the user start speaking.
 */
public record SpeechStarted( String itemId ) implements ServerEvent {}

package app.callflow.signal;

/**
 * The whole transcript of a response's audio.
 */
public record ReplyTextDone(String transcript, String responseId) implements ServerEvent {}

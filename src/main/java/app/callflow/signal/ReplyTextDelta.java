package app.callflow.signal;

/**
 * Part of the transcript of a response's audio.
 */
public record ReplyTextDelta(String delta, String responseId) implements ServerEvent {}

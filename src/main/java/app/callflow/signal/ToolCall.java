package app.callflow.signal;

/**
 * arguments stays a plain string, stored as given without parsing.
 */
public record ToolCall( String name, String arguments, String callId ) implements ClientEvent {}

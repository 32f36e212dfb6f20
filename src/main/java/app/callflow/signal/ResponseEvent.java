package app.callflow.signal;

/**
 * Equality covers all four components, including the done flag.
 */
public record ResponseEvent( String type, boolean done, String text, String itemId ) implements ClientEvent {}

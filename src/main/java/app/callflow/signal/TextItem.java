package app.callflow.signal;

/**
 * Wraps a single string; nothing here rejects null text.
 */
public record TextItem( String text ) implements ClientEvent {}

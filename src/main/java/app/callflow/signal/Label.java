package app.callflow.signal;

/**
 * Two labels with equal text are equal and hash alike.
 */
public record Label( String text ) implements ClientEvent {}

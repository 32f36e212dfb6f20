package app.callflow.signal;

/**
 * Has no data, so any two NoOp instances are equal.
 */
public record NoOp() implements ClientEvent {}

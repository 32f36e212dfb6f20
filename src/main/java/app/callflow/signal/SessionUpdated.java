package app.callflow.signal;

/**
 * Has no data, so any two SessionUpdated instances are equal.
 */
public record SessionUpdated() implements ServerEvent {}

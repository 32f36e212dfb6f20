package app.callflow.signal;

/**
 * No components, so every SessionCreated equals every other SessionCreated.
 */
public record SessionCreated() implements ServerEvent {}

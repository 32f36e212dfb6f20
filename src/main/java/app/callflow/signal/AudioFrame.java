/*
 * A server event pairing raw audio bytes with their response id.
 */
package app.callflow.signal;

public record AudioFrame( byte[] data, String responseId ) implements ServerEvent {}

package app.callflow.signal;

/**
 * samples is held by reference; equals compares array identity, not bytes.
 */
public record PcmPacket( boolean last, int sampleRate, byte[] samples ) {}

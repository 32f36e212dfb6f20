package app.callflow.signal;

/**
 * payload is held by reference; equals compares array identity, not bytes.
 */
public record WebSocketFrame( boolean fin, int opcode, byte[] payload ) {}

package app.callflow.state;

/**
 * A realtime channel that CallSession sends events to; sinkFor returns one, and callers cast it back
 * to EventChannel to send.
 */
public interface MessageSink {
}

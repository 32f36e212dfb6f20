package app.callflow.service;

/** An entry of the playback queue: a ChunkData to play or a TimedTask to run in order. */
public interface QueueItem {
}

package app.callflow.service;

import java.util.List;

/**
 * Holds a raw chunk list together with its start time.
 */
public final class PendingChunks {
    public final List chunks;
    public final long startTime;

    public PendingChunks(List chunks, long startTime) {
        this.chunks = chunks;
        this.startTime = startTime;
    }

}

package app.callflow.service;

import java.util.List;

/**
 * Holds the placed chunks together with the sample where the mixed audio ends.
 */
public final class PendingChunks {
    public final List<Chunk> chunks;
    public final long endSample;

    public PendingChunks(List<Chunk> chunks, long endSample) {
        this.chunks = chunks;
        this.endSample = endSample;
    }

}

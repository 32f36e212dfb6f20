package app.memory;

import java.util.List;

/**
 * The stored memories as read once. ready is false when the file exists but could not be read,
 * so callers do not write back over it.
 */
public final class MemorySnapshot {
    public final boolean ready;
    public final List<Candidate> items;

    public MemorySnapshot(boolean ready, List<Candidate> items) {
        this.ready = ready;
        this.items = items;
    }
}

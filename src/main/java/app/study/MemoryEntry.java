package app.study;

/**
 * A saved line as StudyStore keeps it: the item and the time it was saved (null when unknown,
 * as for lines that come from sync).
 */
public final class MemoryEntry {
    public final MemoryItem item;
    public final Long savedAtMs;

    public MemoryEntry(MemoryItem item, Long savedAtMs) {
        this.item = item;
        this.savedAtMs = savedAtMs;
    }
}

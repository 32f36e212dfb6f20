package app.callflow.service;

/**
 * One record of the call recording file: where it sits on the sample timeline (timestamp), how many
 * 24 kHz samples it covers, where its PCM bytes start in the file and how many there are, and
 * whether it is a 16 kHz microphone frame that is stretched by 3/2.
 */
public final class Chunk {
    public final long timestamp;
    public final int samples;
    public final long offset;
    public final int length;
    public final boolean fast;

    public Chunk(long timestamp, int samples, long offset, int length, boolean fast) {
        this.timestamp = timestamp;
        this.samples = samples;
        this.offset = offset;
        this.length = length;
        this.fast = fast;
    }
}

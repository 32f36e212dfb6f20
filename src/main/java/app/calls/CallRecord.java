package app.calls;

/**
 * One finished call as kept in the call history and on the backend: its id, title, kind, start time
 * and length, the transcript, and the state of its recording (uploaded flag, MIME type, size and
 * length).
 */
public final class CallRecord {
    public final String id;
    public final String title;
    public final String kind;
    public final long startedAt;
    public final long durationMs;
    public final String transcript;
    public final boolean audioSaved;
    public final String audioMime;
    public final long audioBytes;
    public final long audioDurationMs;

    public CallRecord(String id, String title, String kind, long startedAt, long durationMs, String transcript,
            boolean audioSaved, String audioMime, long audioBytes, long audioDurationMs) {
        this.id = id;
        this.title = title;
        this.kind = kind;
        this.startedAt = startedAt;
        this.durationMs = durationMs;
        this.transcript = transcript;
        this.audioSaved = audioSaved;
        this.audioMime = audioMime;
        this.audioBytes = audioBytes;
        this.audioDurationMs = audioDurationMs;
    }
}

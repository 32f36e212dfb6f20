package app.memory;

import java.util.List;

/**
 * One review memory saved after a call: what the learner said (userNote) under the scene's topic,
 * with the keywords used to pick it for later calls.
 */
public final class Candidate {
    public final String id;
    public final long createdAtEpochMs;
    public final String topicTitle;
    public final List<String> keywords;
    public final String userNote;

    public Candidate(String id, long createdAtEpochMs, String topicTitle, List<String> keywords, String userNote) {
        this.id = id;
        this.createdAtEpochMs = createdAtEpochMs;
        this.topicTitle = topicTitle;
        this.keywords = keywords;
        this.userNote = userNote;
    }
}

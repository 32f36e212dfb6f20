package app.callflow.match;

import app.memory.Candidate;

/**
 * A memory note with its keyword-overlap score against a scene.
 */
public final class ScoredCandidate {
    public final Candidate candidate;
    public final int score;

    public ScoredCandidate(Candidate candidate, int score) {
        this.candidate = candidate;
        this.score = score;
    }
}

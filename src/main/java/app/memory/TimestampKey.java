package app.memory;

import app.callflow.match.ScoredCandidate;

import java.util.function.ToLongFunction;

/**
 * Sort key giving the creation time of a memory note. Kind 0 reads a Candidate, kind 1 the
 * Candidate inside a ScoredCandidate.
 */
public final class TimestampKey implements ToLongFunction {
    public final int kind;

    public TimestampKey(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object value) {
        switch (kind) {
            case 0:
                return ((Candidate) value).createdAtEpochMs;
            default:
                return ((ScoredCandidate) value).candidate.createdAtEpochMs;
        }
    }
}

package app.callflow.match;

import java.util.function.ToIntFunction;

/**
 * Sort key giving the score of a ScoredCandidate.
 */
public final class ScoreKey implements ToIntFunction<ScoredCandidate> {
    @Override
    public final int applyAsInt(ScoredCandidate value) {
        return value.score;
    }
}

package app.util;

import java.util.Objects;
import java.util.function.Predicate;

import app.callflow.state.Line;
import app.calls.CallHistoryStore;
import app.calls.CallRecord;
import app.memory.Candidate;

/**
 * Kind 0: a Candidate with the given id. Kind 1: a phrase that the given text contains. Kind 2: a
 * transcript Line with the given id. Kind 3: a CallRecord whose normalized id is the given one.
 * Kind 4: a stored Candidate with the same note as the given one.
 */
public final class IdPredicate implements Predicate<Object> {
    public final int kind;
    public final Object value;

    public IdPredicate(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final boolean test(Object item) {
        switch (kind) {
            case 0:
                return Objects.equals(((Candidate) item).id, value);
            case 1:
                return ((String) value).contains((String) item);
            case 2:
                return Objects.equals(((Line) item).text, value);
            case 3:
                return CallHistoryStore.normalizeId(((CallRecord) item).id).equals(value);
            case 4:
                return Objects.equals(((Candidate) item).userNote, ((Candidate) value).userNote);
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}

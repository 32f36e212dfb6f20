package app.call;

/**
 * Failure reasons carried by {@link CallReport}.
 */
public enum CallFailure {
    /**
     * CallReport compares reasons in equals and hashCode, so these constants split otherwise equal
     * reports.
     */
    TRANSPORT,

    CANCELLED,

    GUEST_LIMIT,

    BUSY,

    REJECTED
}

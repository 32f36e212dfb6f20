package app.call;

/**
 * The outcome of a realtime access request: CallDetails on success, or CallReport, SignInRequired,
 * RealtimeUnavailable or FreeLimitReached when access is refused.
 */
public interface AssistOutcome {
}

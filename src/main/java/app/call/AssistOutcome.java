package app.call;

/**
 * The outcome of a realtime access request: CallDetails on success, or CallReport, CallTarget,
 * CallId or CallSession when access is refused.
 */
public interface AssistOutcome {
}

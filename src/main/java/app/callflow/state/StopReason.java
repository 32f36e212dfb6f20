/*
 * Lists why a call stopped: no reason, or the time limit.
 */
package app.callflow.state;

public enum StopReason {
  NONE,
  TIME_LIMIT,
}

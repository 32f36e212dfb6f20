/*
 * Outcome kinds carried by StatusMessage alongside a text message.
 */
package app.callflow.text;

public enum SessionStatus {
    DELETED,
    SIGN_IN_REQUIRED,
    FAILED
}

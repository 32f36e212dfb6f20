/*
 * The three connection states; a ConnectionContext starts at OPEN.
 */
package app.callflow.signal;

public enum ConnectionState {
	OPEN,
	ABORTED,
	GRACEFUL,
}

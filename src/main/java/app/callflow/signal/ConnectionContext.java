/*
 * Holds the shared state of one connection: a lock object, its listener, volatile socket and
 * stream references, and an atomic state that starts at OPEN.
 */
package app.callflow.signal;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocket;

import app.callflow.state.WebSocketListener;

public final class ConnectionContext {

	public final Object lock = new Object();

	public final WebSocketListener listener;

	/**
	 * Volatile, so a reference set on one thread is visible to others without holding lock.
	 */
	public volatile Socket socket;

	public volatile SSLSocket sslSocket;

	public volatile OutputStream outputStream;

	public final AtomicReference<ConnectionState> state = new AtomicReference<>( ConnectionState.OPEN );

	public ConnectionContext(WebSocketListener listener) {
		this.listener = listener;
	}
}

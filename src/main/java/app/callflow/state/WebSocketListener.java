package app.callflow.state;

/** Callback interface for what arrives on a WebSocket connection. */
public interface WebSocketListener {

  /** Receives one text message. */
  void onMessage(String text);

  /** The connection failed. */
  void onFailure();

  /** The connection closed with this close code and reason. */
  void onClosed(int code, String reason);
}

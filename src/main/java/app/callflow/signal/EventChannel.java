package app.callflow.signal;

import java.nio.charset.StandardCharsets;

import app.callflow.state.MessageSink;
import app.callflow.state.WebSocketListener;

/**
 * One realtime channel: a WebSocket to the endpoint that the access request returned. Server events
 * go to the WebSocketListener given to open; send writes one JSON event as a text frame.
 */
public final class EventChannel implements MessageSink {

    public final WebSocketClient client = new WebSocketClient();

    /**
     * Connects to host and path (wss unless host names its scheme) on a background thread; an
     * earlier connection of this channel is closed first.
     */
    public void open(String path, String host, WebSocketListener listener) {
        disconnect();
        String endpoint = host.contains("://") ? host + path : "wss://" + host + path;
        ConnectionContext context = new ConnectionContext(listener);
        client.current = context;
        Thread reader = new Thread(new TaskRunner(client, context, endpoint, null, 0), "telteto-realtime");
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one text frame; false when the channel is not open or the write fails. */
    public boolean send(String text) {
        ConnectionContext context = client.current;
        if (context == null || !client.isCurrent(context) || context.outputStream == null) {
            return false;
        }
        try {
            client.sendControl(context, 0x1, text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            if (client.markClosed(context, false) && client.current == context) {
                context.listener.onFailure();
            }
            return false;
        }
    }

    /** Closes the channel without telling its listener. */
    public void disconnect() {
        ConnectionContext context = client.current;
        client.current = null;
        if (context != null) {
            client.markClosed(context, true);
        }
    }
}

/*
 * Appends one record to the current recording's stream under store.lock. The record is a type
 * byte, an 8-byte timestamp, a 4-byte payload length and then the payload. A task whose path no
 * longer matches sessionName writes nothing.
 */
package app.callflow.service;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordWriteTask implements Runnable {
    public final AudioRecorder store;
    public final String path;
    public final byte type;
    public final long timestamp;
    public final byte[] payload;

    public RecordWriteTask(AudioRecorder store, String path, byte type, long timestamp, byte[] payload) {
        this.store = store;
        this.path = path;
        this.type = type;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    @Override
    public final void run() {
        AudioRecorder store = this.store;
        synchronized (store.lock) {
            // Only write while this recording is still the current one.
            if (path.equals(store.sessionName)) {
                DataOutputStream output = store.output;
                // With no stream open, the record is dropped silently.
                if (output != null) {
                    try {
                        // Example: a 3-byte payload takes 1 + 8 + 4 + 3 = 16 bytes in the stream.
                        output.writeByte(type);
                        store.output.writeLong(timestamp);
                        store.output.writeInt(payload.length);
                        store.output.write(payload);
                    } catch (IOException e) {
                        // A failed write closes the stream, so no record follows a partial one.
                        store.closeStream();
                    }
                }
            }
        }
    }
}

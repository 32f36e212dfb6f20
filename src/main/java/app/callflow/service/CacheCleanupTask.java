package app.callflow.service;

import java.io.File;

/**
 * Mode 0 deletes the current temp file, mode 1 clears sessionName, any other mode sweeps stale
 * temp files; all hold store.lock.
 */
public final class CacheCleanupTask implements Runnable {
    public final int mode;
    public final AudioRecorder store;

    public CacheCleanupTask(AudioRecorder store, int mode) {
        this.mode = mode;
        this.store = store;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Close the stream and delete the current temp file.
                AudioRecorder store = this.store;
                synchronized (store.lock) {
                    store.closeStream();
                    File tempFile = store.tmpFile;
                    if (tempFile != null) {
                        tempFile.delete();
                        // If delete() failed, the file stays behind and a later sweep, no longer
                        // excluding it, removes it.
                        store.tmpFile = null;
                    }
                }
                return;
            }
            case 1: {
                // Close the stream and clear the current recording.
                AudioRecorder store = this.store;
                synchronized (store.lock) {
                    store.closeStream();
                    store.sessionName = "";
                }
                return;
            }
            default: {
                // Delete leftover temp files other than the current one.
                AudioRecorder store = this.store;
                synchronized (store.lock) {
                    // listFiles() returns null when the directory is missing or unreadable.
                    File[] files = store.directory.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file != null && file.isFile() && file.getName().startsWith("telteto_rec_tmp_")
                                    && file.getName().endsWith(".bin") && !file.equals(store.tmpFile)) {
                                file.delete();
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}

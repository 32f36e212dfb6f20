/*
 * Persists a single billing state as JSON in the app's files directory and keeps a cached copy in
 * memory. getState reads the file lazily on its first call and afterwards returns the cached
 * object without touching disk. writeState never updates the cache; refresh reloads it. A missing,
 * empty or unparsable file reads as the default state, and writes go through a temporary sibling
 * file followed by a rename.
 */
package app.billing;

import com.telteto.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingStateStore {

    /**
     * Static, so all store instances in the process share it. It guards cache loads and refreshes,
     * but writeState does not take it.
     */
    public static final Object LOCK = new Object();

    public final Path file;
    // Loaded from disk on first access.
    public volatile BillingState cachedState;

    public BillingStateStore(MainActivity activity) {
        file = new File(activity.getApplicationContext().getFilesDir(), "telteto_billing_snapshot.json").toPath();
    }

    /**
     * The fast path reads the volatile field without locking. On a cold cache the file is read
     * under LOCK and the result is stored. readState never returns null, so every call after the
     * first takes the fast path.
     */
    public final BillingState getState() {
        BillingState hot = cachedState;
        if (hot != null) return hot;
        synchronized (LOCK) {
            BillingState loaded = readState();
            cachedState = loaded;
            return loaded;
        }
    }

    /**
     * Every I/O or JSON error collapses to defaultState, just like a missing or blank file, so
     * callers cannot tell a damaged snapshot from a fresh install.
     */
    public final BillingState readState() {
        if (!Files.exists(file)) return BillingState.defaultState();
        try {
            String raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
            if (raw.isEmpty()) return BillingState.defaultState();
            return BillingState.fromJson(new JSONObject(raw));
        } catch (IOException | JSONException e) {
            return BillingState.defaultState();
        }
    }

    /**
     * Re-reads the file into the cache, so a state that writeState stored becomes the one getState returns.
     */
    public final void refresh() {
        synchronized (LOCK) {
            cachedState = readState();
        }
    }

    /**
     * Best-effort atomic write; failures are ignored.
     */
    public final void writeState(BillingState state) {
        try {
            Path parent = file.getParent();
            if (parent != null && !Files.exists(parent)) {
                Files.createDirectories(parent);
            }
            byte[] payload = state.toJson().toString().getBytes(StandardCharsets.UTF_8);
            // Writing the bytes to a ".tmp" sibling and then moving it over the target means
            // readers see either the old file or the complete new one. If the file system rejects
            // an atomic move, a plain replacing move is used instead.
            Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
            Files.write(tmp, payload);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | JSONException e) {
            // best-effort
        }
    }
}

/*
 * Persists the signed-in session and a pending PKCE entry as one JSON object in the app files
 * directory. Each read-modify-write of that file runs under the static LOCK, and a static cache
 * keyed by the file's normalized absolute path shares the parsed Session across instances.
 * clearSession empties the cache and the session keys, then runs the listeners; consumePkceState
 * removes the pending entry once it is used or expired. Other keys survive each rewrite.
 */
package app.callflow.text;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SessionStore {
    public static final Pattern SESSION_TOKEN_PATTERN = Pattern.compile("^wkj_ses_[A-Za-z0-9_-]{24,128}$");
    public static final Object LOCK = new Object();
    public static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Holds only sessions that passed the token check, because getSession stores only non-null
     * results of parseSession.
     */
    public static final ConcurrentHashMap<Path, Session> SESSION_CACHE = new ConcurrentHashMap<>();
    public static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    public final Path sessionFile;
    /**
     * Cache key; the normalized absolute form makes instances from different Contexts that reach
     * the same file share one entry.
     */
    public final Path sessionFilePath;

    public SessionStore(Context context) {
        File dir = context.getApplicationContext().getFilesDir();
        this.sessionFile = new File(dir, "telteto_auth_session.json").toPath();
        this.sessionFilePath = sessionFile.toAbsolutePath().normalize();
    }

    public final void clearSession() {
        boolean changed;
        synchronized (LOCK) {
            JSONObject obj = readSessionJson();
            // Decided before the keys are removed: true when the cache held an entry or, failing
            // that, the file still parses to a session.
            changed = SESSION_CACHE.remove(sessionFilePath) != null || parseSession(obj) != null;
            obj.remove("sessionToken");
            obj.remove("accountId");
            obj.remove("provider");
            obj.remove("email");
            obj.remove("displayName");
            writeSessionJson(obj);
        }
        // Listeners run after the lock is released, and only when a session was actually dropped.
        if (changed) {
            for (Runnable l : listeners) {
                l.run();
            }
        }
    }

    public final PendingPkce consumePkceState(String expectedState) {
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            JSONObject obj = readSessionJson();
            JSONObject pending = obj.optJSONObject("pendingPkce");
            if (pending == null) return null;
            String provider = pending.optString("provider", "").trim();
            String verifier = pending.optString("codeVerifier", "").trim();
            String actual = pending.optString("clientState", "").trim();
            long createdAtMs = pending.optLong("createdAtMs", 0L);
            // Pending state is dropped when incomplete or older than ten minutes.
            if (verifier.isEmpty() || createdAtMs <= 0L || now - createdAtMs > 10 * 60 * 1000L) {
                // Example: now = 1,000,000 and createdAtMs = 399,999 give an age of 600,001 ms,
                // just over the limit; a createdAtMs after now gives a negative age and is kept.
                obj.remove("pendingPkce");
                writeSessionJson(obj);
                return null;
            }
            // An empty stored state skips the comparison, so any expectedState is accepted; a null
            // expectedState compares as empty.
            if (!actual.isEmpty()) {
                String expected = expectedState == null ? "" : expectedState.trim();
                // Constant-time comparison of the stored and returned state.
                if (!MessageDigest.isEqual(actual.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8))) {
                    // A mismatch leaves the pending entry in the file, so a later call with the
                    // right state can still succeed.
                    return null;
                }
            }
            obj.remove("pendingPkce");
            writeSessionJson(obj);
            return new PendingPkce(provider, verifier, actual, createdAtMs);
        }
    }

    public final String getSessionToken() {
        Session s = getSession();
        // An empty string means no valid session; hasSession tests exactly that.
        return s != null && s.isValid() ? s.sessionToken.trim() : "";
    }

    public final boolean hasSession() {
        return !getSessionToken().isEmpty();
    }

    public final Session getSession() {
        Session cached = SESSION_CACHE.get(sessionFilePath);
        // Lock-free fast path; the check is repeated under the lock because another thread may
        // have filled or cleared the cache meanwhile.
        if (cached != null && cached.isValid()) return cached;
        synchronized (LOCK) {
            cached = SESSION_CACHE.get(sessionFilePath);
            if (cached != null && cached.isValid()) return cached;
            JSONObject obj = readSessionJson();
            Session s = parseSession(obj);
            if (s != null) SESSION_CACHE.put(sessionFilePath, s);
            else SESSION_CACHE.remove(sessionFilePath);
            return s;
        }
    }

    public final JSONObject readSessionJson() {
        // A missing or unreadable file yields an empty object, which callers then fill and write
        // back.
        if (!Files.exists(sessionFile)) return new JSONObject();
        try {
            String raw = new String(Files.readAllBytes(sessionFile), StandardCharsets.UTF_8).trim();
            return UiUtil.parseJsonObject(raw);
        } catch (IOException e) {
            return new JSONObject();
        }
    }

    public final void writeSessionJson(JSONObject obj) {
        try {
            Path parent = sessionFile.getParent();
            if (parent != null && !Files.exists(parent)) Files.createDirectories(parent);
            // Write to a temporary sibling first, then replace the session file.
            Path temp = sessionFile.resolveSibling(sessionFile.getFileName().toString() + ".tmp");
            Files.write(temp, UiUtil.toJsonString(obj).getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(temp, sessionFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replacing move where the file system cannot move
                // atomically.
                Files.move(temp, sessionFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {}
    }

    public static Session parseSession(JSONObject obj) {
        String token = obj.optString("sessionToken", "").trim();
        if (token == null || !SESSION_TOKEN_PATTERN.matcher(token.trim()).matches()) return null;
        // A missing provider key defaults to google; every other field defaults to an empty
        // string, and all values are trimmed.
        return new Session(token, obj.optString("accountId", "").trim(), obj.optString("provider", "google").trim(), obj.optString("email", "").trim(), obj.optString("displayName", "").trim());
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}

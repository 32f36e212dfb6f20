/*
 * Keeps a random user token persisted as JSON in the app's files directory and cached in a
 * volatile field. getOrCreateToken returns the cached token, or else a valid one read from disk,
 * or else mints and writes a new one. Repeating the check under the static LOCK stops concurrent
 * first calls from minting different tokens. Every token returned or cached matches TOKEN_PATTERN.
 */
package app.billing;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenStore {

    /**
     * Accepts the fixed prefix followed by 24 to 96 URL-safe Base64 characters.
     */
    public static final Pattern TOKEN_PATTERN = Pattern.compile("^wkj_usr_[A-Za-z0-9_-]{24,96}$");
    public static final Object LOCK = new Object();
    public static final SecureRandom RANDOM = new SecureRandom();

    public final Path file;
    public volatile String token;

    public TokenStore(Context context) {
        file = new File(context.getApplicationContext().getFilesDir(), "telteto_billing_identity.json").toPath();
    }

    /**
     * Trims before matching, and null is never valid.
     */
    public static boolean isValidToken(String value) {
        return value != null && TOKEN_PATTERN.matcher(value.trim()).matches();
    }

    public final String getOrCreateToken() {
        String hot = token;
        if (isValidToken(hot)) return hot;
        synchronized (LOCK) {
            // Read again inside the lock, because another thread may have loaded or minted a token
            // while this one waited.
            hot = token;
            if (isValidToken(hot)) return hot;
            String loaded = readToken();
            if (isValidToken(loaded)) {
                token = loaded;
                return loaded;
            }
            byte[] buffer = new byte[32];
            RANDOM.nextBytes(buffer);
            // Example: 32 random bytes encode to 43 unpadded URL-safe characters, so the token is
            // 8 + 43 = 51 characters long and matches TOKEN_PATTERN.
            String minted = "wkj_usr_" + Base64.getUrlEncoder().withoutPadding().encodeToString(buffer);
            // The write happens before caching; if it fails, the token is still cached and used
            // for the rest of this process.
            writeToken(minted);
            token = minted;
            return minted;
        }
    }

    public final String readToken() {
        if (!Files.exists(file)) return "";
        try {
            String raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
            if (raw.isEmpty()) return "";
            // A stored value that fails the pattern is treated like no token, so getOrCreateToken
            // mints a replacement.
            String token = new JSONObject(raw).optString("userToken", "").trim();
            return isValidToken(token) ? token : "";
        } catch (IOException | JSONException e) {
            return "";
        }
    }

    /**
     * Best-effort atomic write. Never throws: if the write fails the token still exists in memory,
     * so the current process works normally. A later launch generates a new token if this value
     * was never persisted.
     */
    public final void writeToken(String tokenValue) {
        try {
            Path parent = file.getParent();
            if (parent != null && !Files.exists(parent)) {
                Files.createDirectories(parent);
            }
            JSONObject doc = new JSONObject().put("userToken", tokenValue);
            Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
            Files.write(tmp, doc.toString().getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | JSONException ignored) {
            // best-effort; see method javadoc
        }
    }
}

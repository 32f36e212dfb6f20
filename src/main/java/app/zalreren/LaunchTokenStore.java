/*
 * Keeps a random launch token in a file in the app's files directory, creating it on first use or
 * whenever the stored text is unreadable or malformed. getToken reads and validates under a
 * class-wide lock, so every instance in the process uses the same file under the same lock. A bad
 * value is replaced by encoding 32 random bytes and storing them through writeToken. writeToken
 * writes a sibling temporary file and moves it over the token file.
 */
package app.zalreren;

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

public final class LaunchTokenStore {
    // 32 random bytes in URL-safe Base64 without padding
    public static final Pattern TOKEN_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    public static final Object LOCK = new Object();
    public static final SecureRandom RANDOM = new SecureRandom();

    public final Path tokenFile;

    public LaunchTokenStore(Context context) {
        this.tokenFile = new File(context.getApplicationContext().getFilesDir(), "telteto_launch_token").toPath();
    }

    public final String getToken() {
        synchronized (LOCK) {
            String token;
            try {
                token = Files.exists(tokenFile)
                        ? new String(Files.readAllBytes(tokenFile), StandardCharsets.UTF_8).trim()
                        : "";
            } catch (IOException ignored) {
                token = "";
            }
            if (!TOKEN_PATTERN.matcher(token).matches()) {
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                // Encoding 32 bytes yields 43 characters without padding, exactly what the pattern
                // requires, so the next read accepts it.
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                // If the write fails, an empty string is returned instead of a token that was
                // never stored.
                return writeToken(token) ? token : "";
            }
            return token;
        }
    }

    public final boolean writeToken(String token) {
        try {
            Path parent = tokenFile.getParent();
            if (parent != null && !Files.exists(parent)) {
                Files.createDirectories(parent);
            }
            // Write to a sibling file first, then move it over the token file
            Path temp = tokenFile.resolveSibling(tokenFile.getFileName().toString() + ".tmp");
            Files.write(temp, token.getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(
                        temp,
                        tokenFile,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException ignored) {
                // Where an atomic move is unsupported, the file is still replaced, just not
                // atomically.
                Files.move(temp, tokenFile, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}

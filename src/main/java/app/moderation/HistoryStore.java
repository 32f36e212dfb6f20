/*
 * Reads and writes the report history under one process-wide lock. The first load parses the file
 * and caches the result in this instance's state field, and every later load returns that cached
 * object without going back to the file. isHidden answers through load. Callers change the history
 * by building a new ReportState and passing it to save, which replaces the cached state and then
 * rewrites the whole file. LOCK is static but state is per instance, so two instances each keep
 * their own cached copy.
 */
package app.moderation;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The reports the learner made on partner replies, and the keys of the replies they hid. Kept in
 * memory as one ReportState and in filesDir/telteto_report_history.json.
 */
public final class HistoryStore {
    /** Shared by every instance; load-change-save sequences run under it. */
    public static final Object LOCK = new Object();

    public final Path path;
    /** The last state read or written; null until the first load. */
    public ReportState state;

    public HistoryStore(Context context) {
        this.path = new File(context.getApplicationContext().getFilesDir(), "telteto_report_history.json").toPath();
    }

    /** Trims and cuts the text to at most max characters; null gives "". */
    public static String clip(int max, String text) {
        String trimmed = text == null ? "" : text.trim();
        // For example, clip(3, "  abcdef ") trims to "abcdef", which is longer than 3, so the
        // result is "abc". If the trimmed text is longer than max, max must not be negative, or
        // substring throws.
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }

    /** The key of one reply: thread and message id; "" when either is blank. */
    public static String keyOf(String threadKey, String messageId) {
        String thread = threadKey == null ? "" : threadKey.trim();
        String message = messageId == null ? "" : messageId.trim();
        // For example, keyOf(" t1 ", "m9") gives "t1:m9", while keyOf("t1", " ") gives "".
        return thread.isEmpty() || message.isEmpty() ? "" : thread + ":" + message;
    }

    public boolean isHidden(String threadKey, String messageId) {
        String key = keyOf(threadKey, messageId);
        // A blank key can never match, so the store is not read at all.
        if (key.isEmpty()) return false;
        synchronized (LOCK) {
            // The lock is taken again inside load, which is allowed because Java monitors are
            // reentrant.
            return load().keys.contains(key);
        }
    }

    /** A missing or unreadable file gives an empty state. */
    public ReportState load() {
        synchronized (LOCK) {
            // After the first call, the file is not read again by this instance.
            if (state != null) return state;
            Set<String> keys = new LinkedHashSet<>();
            List<ReportRecord> items = new ArrayList<>();
            try {
                if (Files.exists(path)) {
                    JSONObject json = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
                    JSONArray keyArray = json.optJSONArray("keys");
                    // A missing "keys" array leaves the set empty. The LinkedHashSet drops
                    // duplicate keys and keeps the order they have in the file.
                    for (int i = 0; keyArray != null && i < keyArray.length(); i++) {
                        keys.add(keyArray.optString(i));
                    }
                    JSONArray itemArray = json.optJSONArray("items");
                    for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
                        JSONObject o = itemArray.optJSONObject(i);
                        if (o == null) continue;
                        // A missing or unknown reason code falls back to INACCURATE_LANGUAGE.
                        ReportReason reason = ReportReason.INACCURATE_LANGUAGE;
                        for (ReportReason r : ReportReason.values()) {
                            if (r.code.equals(o.optString("reason"))) reason = r;
                        }
                        items.add(new ReportRecord(o.optString("targetId"), o.optString("detail"),
                                o.optString("comment"), o.optString("source"), o.optString("context"),
                                o.optString("language"), o.optString("category"), reason,
                                o.optLong("createdAt"), o.optBoolean("resolved")));
                    }
                }
            } catch (Exception ignored) {
                // Any read or parse failure throws away everything read so far, so a damaged file
                // loads as fully empty rather than half-read. That empty state is also cached
                // below, so later loads do not try the file again.
                keys.clear();
                items.clear();
            }
            // The collections are unmodifiable, so changes must go through a new ReportState
            // passed to save.
            state = new ReportState(Collections.unmodifiableSet(keys), Collections.unmodifiableList(items));
            return state;
        }
    }

    public void save(ReportState next) {
        synchronized (LOCK) {
            // The cached state is replaced before the write is tried, so it holds the new value
            // even if the file write fails and the error is swallowed.
            state = next;
            try {
                JSONArray keyArray = new JSONArray();
                for (String key : next.keys) keyArray.put(key);
                JSONArray itemArray = new JSONArray();
                for (ReportRecord r : next.items) {
                    itemArray.put(new JSONObject()
                            .put("targetId", r.targetId)
                            .put("detail", r.detail)
                            .put("comment", r.comment)
                            .put("source", r.source)
                            .put("context", r.context)
                            .put("language", r.language)
                            .put("category", r.category)
                            .put("reason", r.reason == null ? "" : r.reason.code)
                            .put("createdAt", r.createdAt)
                            .put("resolved", r.resolved));
                }
                byte[] bytes = new JSONObject().put("keys", keyArray).put("items", itemArray).toString()
                        .getBytes(StandardCharsets.UTF_8);
                // Writing to a sibling .tmp file and then moving it over the target leaves the
                // previous file whole if the write fails partway.
                Path temp = path.resolveSibling(path.getFileName().toString() + ".tmp");
                Files.write(temp, bytes);
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
        }
    }
}

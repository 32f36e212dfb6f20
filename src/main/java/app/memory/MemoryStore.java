package app.memory;

import android.content.Context;

import app.sync.SyncManager;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.callflow.match.KeywordMatcher;

/**
 * Keeps the review memories (Candidate) as one JSON array in filesDir, newest first.
 */
public final class MemoryStore {
    /** Shared by every instance, so a read-modify-write under it cannot interleave. */
    public static final Object LOCK = new Object();

    public final Path file;

    public MemoryStore(Context context) {
        this.file = new File(context.getApplicationContext().getFilesDir(), "telteto_memories.json").toPath();
    }

    /** Blank text, or a phrase too common to be worth remembering. */
    public static boolean isExcluded(String text) {
        return text == null || text.trim().isEmpty()
                || KeywordMatcher.ignoredPhrases.contains(text.trim().toLowerCase(Locale.ROOT));
    }

    /** A missing file is an empty, loaded store; an unreadable one is not loaded. */
    public MemorySnapshot snapshot() {
        synchronized (LOCK) {
            ArrayList<Candidate> items = new ArrayList<>();
            try {
                if (!Files.exists(file)) {
                    return new MemorySnapshot(true, items);
                }
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o == null) continue;
                    ArrayList<String> keywords = new ArrayList<>();
                    JSONArray ka = o.optJSONArray("keywords");
                    if (ka != null) {
                        for (int j = 0; j < ka.length(); j++) {
                            keywords.add(ka.optString(j, ""));
                        }
                    }
                    items.add(new Candidate(o.optString("id", ""), o.optLong("createdAtEpochMs", 0L),
                            o.optString("topicTitle", ""), keywords, o.optString("userNote", "")));
                }
                return new MemorySnapshot(true, items);
            } catch (Exception e) {
                return new MemorySnapshot(false, Collections.emptyList());
            }
        }
    }

    /** The stored memories, or an empty list when the file cannot be read. */
    public List<Candidate> loadReviews() {
        return Collections.unmodifiableList(snapshot().items);
    }

    /** Writes the list as the whole store. */
    public void save(List<Candidate> items) {
        synchronized (LOCK) {
            try {
                JSONArray array = SyncManager.serializeNotes(items);
                Path temp = file.resolveSibling(file.getFileName().toString() + ".tmp");
                Files.write(temp, array.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
        }
    }
}

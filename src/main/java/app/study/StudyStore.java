package app.study;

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
import java.util.List;

import app.callflow.state.LanguagePair;
import app.callflow.state.Speaker;
import app.sync.SyncManager;

/**
 * Keeps the saved lines (bookmarked partner lines with their translation and pronunciation) as one
 * JSON array in filesDir. Entries are unique by sessionId/lineId.
 */
public final class StudyStore {
    /** Shared by every instance, so a read-modify-write under it cannot interleave. */
    public static final Object LOCK = new Object();

    public final Path file;

    public StudyStore(Context context) {
        this.file = new File(context.getApplicationContext().getFilesDir(), "telteto_saved_lines.json").toPath();
    }

    /** Trims; null gives "". */
    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /** Index of the entry for this session and line, or -1. */
    public static int indexOf(List list, String sessionId, String lineId) {
        String session = normalize(sessionId);
        String line = normalize(lineId);
        for (int i = 0; i < list.size(); i++) {
            MemoryItem item = ((MemoryEntry) list.get(i)).item;
            if (normalize(item.sessionId).equals(session) && normalize(item.lineId).equals(line)) {
                return i;
            }
        }
        return -1;
    }

    /** A missing or unreadable file gives an empty list. */
    public ArrayList<MemoryEntry> load() {
        synchronized (LOCK) {
            ArrayList<MemoryEntry> entries = new ArrayList<>();
            try {
                if (!Files.exists(file)) {
                    return entries;
                }
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o == null) continue;
                    try {
                        MemoryItem item = new MemoryItem(o.optString("sessionId", ""), o.optString("lineId", ""),
                                "REN".equalsIgnoreCase(o.optString("speaker", "")) ? Speaker.REN : Speaker.MIKA,
                                o.optString("characterName", ""), o.optString("originalText", ""),
                                new LanguagePair(o.optString("nativeLanguage", "ko"), o.optString("learningLanguage", "ja")),
                                o.optString("translation", ""), o.optString("pronunciation", ""), o.optString("sceneTitle", ""));
                        entries.add(new MemoryEntry(item, o.has("savedAtMs") ? o.optLong("savedAtMs") : null));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            return entries;
        }
    }

    /** The saved items, newest save first as stored. */
    public List<MemoryItem> getItems() {
        ArrayList<MemoryItem> items = new ArrayList<>();
        for (MemoryEntry entry : load()) {
            items.add(entry.item);
        }
        return items;
    }

    /** Writes the list as the whole store. */
    public void replaceAll(List<MemoryEntry> entries) {
        synchronized (LOCK) {
            try {
                JSONArray array = new JSONArray();
                for (MemoryEntry entry : entries) {
                    // Same keys as sync sends; an item that cannot be written (no speaker or pair) is left out.
                    JSONObject o = SyncManager.serializeLines(Collections.singletonList(entry.item)).optJSONObject(0);
                    if (o == null) continue;
                    if (entry.savedAtMs != null) {
                        o.put("savedAtMs", entry.savedAtMs.longValue());
                    }
                    array.put(o);
                }
                Path temp = file.resolveSibling(file.getFileName().toString() + ".tmp");
                Files.write(temp, array.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
        }
    }

    /** Sets the translation and pronunciation of the entry at index and writes the list. */
    public void update(List list, int index, String translation, String pronunciation) {
        synchronized (LOCK) {
            MemoryEntry old = (MemoryEntry) list.get(index);
            MemoryItem l = old.item;
            list.set(index, new MemoryEntry(new MemoryItem(l.sessionId, l.lineId, l.speaker, l.characterName,
                    l.originalText, l.pair, normalize(translation), normalize(pronunciation), l.sceneTitle), old.savedAtMs));
            replaceAll(list);
        }
    }

    /** Saves the item, replacing an entry for the same line; the newest goes first. */
    public void add(MemoryItem item) {
        synchronized (LOCK) {
            ArrayList<MemoryEntry> entries = load();
            int index = indexOf(entries, item.sessionId, item.lineId);
            if (index >= 0) {
                entries.remove(index);
            }
            entries.add(0, new MemoryEntry(item, System.currentTimeMillis()));
            replaceAll(entries);
        }
    }

    /** Removes the entry for this line; an emptied store is deleted. */
    public void remove(String sessionId, String lineId) {
        synchronized (LOCK) {
            ArrayList<MemoryEntry> entries = load();
            int index = indexOf(entries, sessionId, lineId);
            if (index < 0) {
                return;
            }
            entries.remove(index);
            if (entries.isEmpty()) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                }
            } else {
                replaceAll(entries);
            }
        }
    }
}

package app.calls;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The call history on the device: a JSON list of CallRecords in the app's files directory, newest
 * first, and the directory that holds the exported recordings. Readers and writers hold LOCK.
 */
public final class CallHistoryStore {

    public static final Object LOCK = new Object();

    public final Path file;

    /** Directory of the exported call recordings. */
    public final File records;

    public CallHistoryStore(Context context) {
        File dir = context.getApplicationContext().getFilesDir();
        file = new File(dir, "telteto_calls.json").toPath();
        records = new File(dir, "telteto_recordings");
    }

    /** Trimmed id, or "" for null. */
    public static String normalizeId(String id) {
        return id == null ? "" : id.trim();
    }

    /** Null for a null object or one without an id. */
    public static CallRecord parseCall(JSONObject json) {
        if (json == null) {
            return null;
        }
        String id = normalizeId(json.optString("id", ""));
        if (id.isEmpty()) {
            return null;
        }
        return new CallRecord(id,
                json.optString("title", ""),
                json.optString("kind", ""),
                json.optLong("startedAt", 0L),
                json.optLong("durationMs", 0L),
                json.optString("transcript", ""),
                json.optBoolean("audioSaved", false),
                json.optString("audioMime", ""),
                json.optLong("audioBytes", 0L),
                json.optLong("audioDurationMs", 0L));
    }

    public static JSONObject toJson(CallRecord call) {
        try {
            return new JSONObject()
                    .put("id", call.id)
                    .put("title", call.title == null ? "" : call.title)
                    .put("kind", call.kind == null ? "" : call.kind)
                    .put("startedAt", call.startedAt)
                    .put("durationMs", call.durationMs)
                    .put("transcript", call.transcript == null ? "" : call.transcript)
                    .put("audioSaved", call.audioSaved)
                    .put("audioMime", call.audioMime == null ? "" : call.audioMime)
                    .put("audioBytes", call.audioBytes)
                    .put("audioDurationMs", call.audioDurationMs);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every stored record; a missing or unreadable file gives an empty list. */
    public List<CallRecord> loadAll() {
        synchronized (LOCK) {
            ArrayList<CallRecord> list = new ArrayList<>();
            if (!Files.exists(file)) {
                return list;
            }
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    CallRecord call = parseCall(array.optJSONObject(i));
                    if (call != null) {
                        list.add(call);
                    }
                }
            } catch (IOException | JSONException e) {
                list.clear();
            }
            return list;
        }
    }

    /** Writes the list as the whole history. */
    public void replaceAll(List<CallRecord> calls) {
        synchronized (LOCK) {
            JSONArray array = new JSONArray();
            for (CallRecord call : calls) {
                array.put(toJson(call));
            }
            try {
                Path parent = file.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.write(tmp, array.toString().getBytes(StandardCharsets.UTF_8));
                try {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                // the history keeps its previous content
            }
        }
    }

    /** Adds the record, or replaces the one with the same id, and keeps the newest first. */
    public void save(CallRecord call) {
        synchronized (LOCK) {
            List<CallRecord> calls = loadAll();
            calls.removeIf(existing -> existing.id.equals(call.id));
            calls.add(call);
            calls.sort((a, b) -> Long.compare(b.startedAt, a.startedAt));
            replaceAll(calls);
        }
    }

    public CallRecord findRecord(String id) {
        String key = normalizeId(id);
        for (CallRecord call : loadAll()) {
            if (call.id.equals(key)) {
                return call;
            }
        }
        return null;
    }

    /** Sets the recording state of a stored call; an unknown id changes nothing. Without a recording its file goes too. */
    public void markUploaded(String id, boolean uploaded, String mime, long bytes, long durationMs) {
        synchronized (LOCK) {
            if (!uploaded) {
                clearCallData(id);
            }
            CallRecord call = findRecord(id);
            if (call != null) {
                save(new CallRecord(call.id, call.title, call.kind, call.startedAt, call.durationMs, call.transcript,
                        uploaded, mime, bytes, durationMs));
            }
        }
    }

    /** Deletes the recording files kept on the device for the call. */
    public void clearCallData(String id) {
        String key = normalizeId(id);
        File[] files = records.listFiles();
        if (key.isEmpty() || files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (name.equals(key) || name.startsWith(key + ".")) {
                f.delete();
            }
        }
    }
}

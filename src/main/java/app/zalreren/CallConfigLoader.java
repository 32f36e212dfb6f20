package app.zalreren;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.callflow.config.Phrase;
import app.callflow.config.ReminderSettings;
import app.callflow.state.LanguagePair;

/**
 * Keeps the study-reminder settings as one JSON file in filesDir. The same JSON shape is the
 * studyProgress section that sync pushes and pulls.
 */
public final class CallConfigLoader {
    /** Shared by every instance, so a read-modify-write under it cannot interleave. */
    public static final Object LOCK = new Object();

    public final Path file;

    public CallConfigLoader(Context context) {
        this.file = new File(context.getApplicationContext().getFilesDir(), "telteto_call_config.json").toPath();
    }

    /** A missing or unreadable file gives the defaults. */
    public ReminderSettings load() {
        synchronized (LOCK) {
            try {
                if (!Files.exists(file)) {
                    return ReminderSettings.defaults();
                }
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
                return text.isEmpty() ? ReminderSettings.defaults() : parse(new JSONObject(text));
            } catch (Exception ignored) {
                return ReminderSettings.defaults();
            }
        }
    }

    public void save(ReminderSettings settings) {
        synchronized (LOCK) {
            try {
                Path temp = file.resolveSibling(file.getFileName().toString() + ".tmp");
                Files.write(temp, toJson(settings).toString().getBytes(StandardCharsets.UTF_8));
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }
    }

    /** Changes only the hour and minute, saves, and returns the saved settings. */
    public ReminderSettings withTime(int hour, int minute) {
        synchronized (LOCK) {
            ReminderSettings s = load();
            ReminderSettings updated = new ReminderSettings(s.enabled, s.label, hour, minute, s.second,
                    s.startMillis, s.endMillis, s.snoozeMillis, s.repeatMillis, s.retryCount, s.days,
                    s.windowMillis, s.items, s.active, s.extras);
            save(updated);
            return updated;
        }
    }

    /** Missing keys take the default values. */
    public static ReminderSettings parse(JSONObject json) {
        ReminderSettings d = ReminderSettings.defaults();
        Set<Integer> days = new HashSet<>();
        JSONArray dayArray = json.optJSONArray("days");
        if (dayArray != null) {
            for (int i = 0; i < dayArray.length(); i++) {
                days.add(dayArray.optInt(i));
            }
        }
        // Review cards (Phrase) are stored as objects; a plain id stays a string.
        List items = new ArrayList();
        JSONArray itemArray = json.optJSONArray("items");
        if (itemArray != null) {
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject card = itemArray.optJSONObject(i);
                if (card == null) {
                    if (!itemArray.isNull(i)) items.add(itemArray.optString(i));
                    continue;
                }
                try {
                    items.add(new Phrase(card.optString("id"), card.optString("phrase"), card.optString("note"),
                            card.optString("meaning"), card.optString("source"), card.optString("tag"),
                            new LanguagePair(card.optString("nativeLanguage", "ko"), card.optString("learningLanguage", "ja")),
                            card.optInt("level"), card.optLong("createdMillis"), card.optLong("updatedMillis"),
                            card.optInt("count")));
                } catch (IllegalArgumentException ignored) {
                    // A card without id, phrase or meaning is dropped.
                }
            }
        }
        Map<String, Object> extras = new HashMap<>();
        JSONObject extraObject = json.optJSONObject("extras");
        if (extraObject != null) {
            Iterator<String> keys = extraObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = extraObject.opt(key);
                if (value != null && value != JSONObject.NULL) extras.put(key, value);
            }
        }
        return new ReminderSettings(
                json.optBoolean("enabled", d.enabled),
                json.optString("label", d.label),
                json.optInt("hour", d.hour),
                json.optInt("minute", d.minute),
                json.optInt("second", d.second),
                json.optLong("startMillis", d.startMillis),
                json.optLong("endMillis", d.endMillis),
                json.optLong("snoozeMillis", d.snoozeMillis),
                json.optLong("repeatMillis", d.repeatMillis),
                json.optInt("retryCount", d.retryCount),
                days,
                json.optLong("windowMillis", d.windowMillis),
                items,
                json.optBoolean("active", d.active),
                extras);
    }

    public static JSONObject toJson(ReminderSettings s) {
        try {
            JSONArray days = new JSONArray();
            for (Integer day : s.days) days.put(day);
            JSONArray items = new JSONArray();
            for (Object item : (List<?>) s.items) {
                if (item instanceof Phrase) {
                    Phrase card = (Phrase) item;
                    items.put(new JSONObject()
                            .put("id", card.id)
                            .put("phrase", card.phrase)
                            .put("note", card.note)
                            .put("meaning", card.meaning)
                            .put("source", card.source)
                            .put("tag", card.tag)
                            .put("nativeLanguage", card.languages.nativeLanguage)
                            .put("learningLanguage", card.languages.learningLanguage)
                            .put("level", card.level)
                            .put("createdMillis", card.createdMillis)
                            .put("updatedMillis", card.updatedMillis)
                            .put("count", card.count));
                } else {
                    items.put(item);
                }
            }
            JSONObject extras = new JSONObject();
            for (Map.Entry<String, Object> e : s.extras.entrySet()) extras.put(e.getKey(), JSONObject.wrap(e.getValue()));
            return new JSONObject()
                    .put("enabled", s.enabled)
                    .put("label", s.label)
                    .put("hour", s.hour)
                    .put("minute", s.minute)
                    .put("second", s.second)
                    .put("startMillis", s.startMillis)
                    .put("endMillis", s.endMillis)
                    .put("snoozeMillis", s.snoozeMillis)
                    .put("repeatMillis", s.repeatMillis)
                    .put("retryCount", s.retryCount)
                    .put("days", days)
                    .put("windowMillis", s.windowMillis)
                    .put("items", items)
                    .put("active", s.active)
                    .put("extras", extras);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

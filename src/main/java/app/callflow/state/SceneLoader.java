/*
 * Loads and checks scene text from per-language JSON resources and caches the results. findScene
 * looks up the language in sceneCache; on a miss it reads the resource and passes it to
 * parseScenes, which hands each scene object to parseScene. parseScene uses readStrings,
 * readStringList and requireNotBlank to enforce exact entry counts and non-blank text. A scene
 * that breaks a rule is dropped, and a failure at the file level yields an empty map, so lookups
 * return null instead of throwing. parseExercises applies the same file layout to build Exercise
 * records.
 */
package app.callflow.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SceneLoader
{
    /**
     * Maps a language code to an unmodifiable map of scene id to SceneLines. Once put, an entry
     * stays for the life of the class, including the empty map left by a failed load.
     */
    public static final ConcurrentHashMap<String, Map<String, SceneLines>> sceneCache;
    /**
     * Has the same shape as sceneCache but holds Exercise maps.
     */
    public static final ConcurrentHashMap<String, Map<String, Exercise>> exerciseCache;
    
    static {
        sceneCache = new ConcurrentHashMap<>();
        exerciseCache = new ConcurrentHashMap<>();
    }
    
    /**
     * Throws IllegalArgumentException for null, empty or all-whitespace text. It walks code
     * points, so a surrogate pair is checked as one character. For example, two spaces throw,
     * while a space followed by a letter passes.
     */
    public static void requireNotBlank(final String s) {
        int i = 0;
        if (s != null) {
            final int length = s.length();
            int codePoint;
            for (int n = 0; n < length; n += Character.charCount(codePoint)) {
                codePoint = s.codePointAt(n);
                if (!Character.isWhitespace(codePoint)) {
                    i = 1;
                    break;
                }
            }
            if (i == 0) {
                throw new IllegalArgumentException("empty line");
            }
            return;
        }
        throw new IllegalArgumentException("empty line");
    }
    
    /**
     * Requires exactly n entries through readStringList, then rejects any blank one;
     * readStringList alone accepts blank strings.
     */
    public static List<String> readStrings(final JSONArray jsonArray, final int n) throws JSONException {
        final List<String> stringList = readStringList(jsonArray, n);
        for (final String s : stringList) {
            requireNotBlank(s);
        }
        return stringList;
    }
    
    public static boolean isSupportedLanguage(final String s) {
        // Languages.isSupported must accept the code, and the code must not be ko or ja, so those
        // two codes never load a file here.
        return Languages.isSupported(s) && !"ko".equals(s) && !"ja".equals(s);
    }
    
    public static SceneLines findScene(final String language, final String sceneId) {
        // A null language or scene id gives null without touching the cache.
        if (language != null && sceneId != null) {
            Map<String, SceneLines> map;
            if (!isSupportedLanguage(language)) {
                map = Collections.emptyMap();
            }
            else {
                // Parsed scenes are cached per language; a missing or broken file caches an empty map.
                final ConcurrentHashMap<String, Map<String, SceneLines>> cache = SceneLoader.sceneCache;
                map = cache.get(language);
                if (map == null) {
                    try {
                        // The resource name is built from the language code; for example, language
                        // xx reads /telteto_lines_xx.json.
                        map = parseScenes(language, Scenario.readResource("/telteto_lines_" + language + ".json"));
                    }
                    catch (final Exception ex) {
                        map = Collections.emptyMap();
                    }
                    // Because the empty map is cached too, a missing or broken file is read only
                    // once per language.
                    cache.put(language, map);
                }
            }
            // An unknown scene id, or any id under an unsupported language, gives null.
            return map.get(sceneId);
        }
        return null;
    }
    
    public static Map<String, SceneLines> parseScenes(final String language, final String json) {
        // A null language, or json that is empty or only whitespace, falls through to the empty
        // map at the end.
        if (language != null) {
            final int length = json.length();
            int codePoint;
            // This loop only looks for the first non-whitespace code point. Once one is found, it
            // parses the whole string a single time and returns from inside the loop.
            for (int n = 0; n < length; n += Character.charCount(codePoint)) {
                codePoint = json.codePointAt(n);
                if (!Character.isWhitespace(codePoint)) {
                    try {
                        final JSONObject root = new JSONObject(json);
                        // The file's own language field must equal the requested code; otherwise
                        // nothing from the file is used.
                        if (!language.equals(root.optString("language"))) {
                            return Collections.emptyMap();
                        }
                        // A missing or non-object scenes field throws and lands in the outer
                        // catch, which gives an empty map.
                        final JSONObject scenes = root.getJSONObject("scenes");
                        final HashMap<String, SceneLines> hashMap = new HashMap<>();
                        final Iterator<String> keys = scenes.keys();
                        while (keys.hasNext()) {
                            final String key = keys.next();
                            try {
                                hashMap.put(key, parseScene(scenes.getJSONObject(key)));
                            }
                            catch (final Exception ex) {
                                // Scenes that fail to parse are skipped.
                            }
                        }
                        // The copy rejects null keys and values and is wrapped as unmodifiable, so
                        // callers cannot change a cached map.
                        final HashMap<String, SceneLines> copy = new HashMap<>(hashMap.size());
                        for (final Map.Entry<String, SceneLines> entry : hashMap.entrySet()) {
                            final String key = entry.getKey();
                            Objects.requireNonNull(key);
                            final SceneLines value = entry.getValue();
                            Objects.requireNonNull(value);
                            copy.put(key, value);
                        }
                        return Collections.unmodifiableMap(copy);
                    }
                    catch (final Exception ex2) {
                        return Collections.emptyMap();
                    }
                }
            }
        }
        return Collections.emptyMap();
    }
    
    /**
     * Runs the same file-level checks as parseScenes. Each scene here needs a top-level warmups
     * array of exactly three non-blank strings and a choices array of exactly two, read into an
     * Exercise.
     */
    public static Map<String, Exercise> parseExercises(final String language, final String json) {
        if (language != null) {
            final int length = json.length();
            int codePoint;
            for (int n = 0; n < length; n += Character.charCount(codePoint)) {
                codePoint = json.codePointAt(n);
                if (!Character.isWhitespace(codePoint)) {
                    try {
                        final JSONObject root = new JSONObject(json);
                        if (!language.equals(root.optString("language"))) {
                            return Collections.emptyMap();
                        }
                        final JSONObject scenes = root.getJSONObject("scenes");
                        final HashMap<String, Exercise> hashMap = new HashMap<>();
                        final Iterator<String> keys = scenes.keys();
                        while (keys.hasNext()) {
                            final String key = keys.next();
                            try {
                                final JSONObject scene = scenes.getJSONObject(key);
                                hashMap.put(key, new Exercise(readStrings(scene.getJSONArray("warmups"), 3), readStrings(scene.getJSONArray("choices"), 2)));
                            }
                            catch (final Exception ex) {
                                // Scenes that fail to parse are skipped.
                            }
                        }
                        final HashMap<String, Exercise> copy = new HashMap<>(hashMap.size());
                        for (final Map.Entry<String, Exercise> entry : hashMap.entrySet()) {
                            final String key = entry.getKey();
                            Objects.requireNonNull(key);
                            final Exercise value = entry.getValue();
                            Objects.requireNonNull(value);
                            copy.put(key, value);
                        }
                        return Collections.unmodifiableMap(copy);
                    }
                    catch (final Exception ex2) {
                        return Collections.emptyMap();
                    }
                }
            }
        }
        return Collections.emptyMap();
    }
    
    public static SceneLines parseScene(final JSONObject jsonObject) throws JSONException {
        // Both the ko and ja objects are required. A missing one throws JSONException, which
        // parseScenes catches to skip the scene.
        final JSONObject ko = jsonObject.getJSONObject("ko");
        final JSONObject ja = jsonObject.getJSONObject("ja");
        // readings is optional, so optJSONArray is used here; the other arrays use getters that
        // throw when the field is absent.
        final JSONArray readingsArray = ko.optJSONArray("readings");
        final JSONArray choicesArray = ko.getJSONArray("choices");
        if (choicesArray.length() != 2) {
            throw new IllegalArgumentException("expected 2 choices");
        }
        final List<Choice> list = new ArrayList<>(2);
        // Each of the two choices needs non-blank label, short and full strings; reading is
        // optional and defaults to an empty string.
        for (int length = 2, i = 0; i < length; ++i) {
            final JSONObject choiceObject = choicesArray.getJSONObject(i);
            final String label = choiceObject.getString("label");
            requireNotBlank(label);
            final String shortText = choiceObject.getString("short");
            requireNotBlank(shortText);
            final String fullText = choiceObject.getString("full");
            requireNotBlank(fullText);
            list.add(new Choice(label, shortText, fullText, choiceObject.optString("reading", "")));
        }
        // The ko warmups must be exactly three non-blank strings.
        final List<String> warmups = readStrings(ko.getJSONArray("warmups"), 3);
        final List<String> readings;
        if (readingsArray == null) {
            // Without readings every warmup gets an empty one.
            final ArrayList<String> blanks = new ArrayList<>(3);
            for (int j = 0; j < 3; ++j) {
                blanks.add("");
            }
            final int size = blanks.size();
            final ArrayList<String> blankCopy = new ArrayList<>(size);
            for (int k = 0; k < size; ++k) {
                final String s = blanks.get(k);
                Objects.requireNonNull(s);
                blankCopy.add(s);
            }
            readings = Collections.unmodifiableList(blankCopy);
        }
        else {
            // When present, readings still need exactly three entries. Unlike warmups they may be
            // blank, because readStringList does no blank check.
            readings = readStringList(readingsArray, 3);
        }
        final int size2 = list.size();
        final ArrayList<Choice> choices = new ArrayList<>(size2);
        for (int l = 0; l < size2; ++l) {
            final Choice choice = list.get(l);
            Objects.requireNonNull(choice);
            choices.add(choice);
        }
        // The ja warmups need three non-blank strings and the ja labels two, matching the two
        // choices.
        return new SceneLines(warmups, readings, Collections.unmodifiableList(choices), readStrings(ja.getJSONArray("warmups"), 3), readStrings(ja.getJSONArray("labels"), 2));
    }
    
    public static List<String> readStringList(final JSONArray jsonArray, final int n) throws JSONException {
        // A wrong count throws IllegalArgumentException. For example, n of 3 with two entries
        // gives the message expected 3 entries, found 2.
        if (jsonArray.length() != n) {
            throw new IllegalArgumentException("expected " + n + " entries, found " + jsonArray.length());
        }
        final ArrayList<String> list = new ArrayList<String>(n);
        for (int i = 0; i < n; ++i) {
            list.add(jsonArray.getString(i));
        }
        final int size = list.size();
        // The copy rejects nulls, and the returned list is unmodifiable.
        final ArrayList<String> copy = new ArrayList<String>(size);
        for (int j = 0; j < size; ++j) {
            final String s = list.get(j);
            Objects.requireNonNull(s);
            copy.add(s);
        }
        return Collections.unmodifiableList(copy);
    }
}

/*
 * Looks up reading exercises by language and id. The first lookup for a language loads that
 * language's exercises from a bundled JSON resource and stores them in a shared cache, and later
 * lookups read from that cache. Scene lookup is handed to SceneLoader.
 */
package app.callflow.state;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReadingLookup {
    public static Exercise find(String language, String id) {
        ConcurrentHashMap sceneCache = SceneLoader.sceneCache;
        // If either argument is null, the method returns null before it reads or loads anything.
        if (language == null || id == null) return null;

        ConcurrentHashMap exerciseCache = SceneLoader.exerciseCache;
        Map exercises;
        // Only ko and ja have reading files, so any other language gets an empty map and the
        // method returns null.
        if ("ko".equals(language) || "ja".equals(language)) {
            // Readings are loaded once per language and cached, also when loading fails.
            exercises = (Map) exerciseCache.get(language);
            if (exercises == null) {
                try {
                    exercises = SceneLoader.parseExercises(language, Scenario.readResource("/telteto_readings_" + language + ".json"));
                } catch (Exception e) {
                    exercises = Collections.emptyMap();
                }
                exerciseCache.put(language, exercises);
            }
        } else {
            exercises = Collections.emptyMap();
        }

        return (Exercise) exercises.get(id);
    }

    public SceneLines resolve(String language, String sceneId) {
        return SceneLoader.findScene(language, sceneId);
    }
}

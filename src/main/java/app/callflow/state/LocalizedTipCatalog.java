/*
 * Builds immutable key/value entries of three kinds: four scenario hints keyed by hyphenated ids,
 * PhrasesWithReadings sets under ten language codes, and SceneTexts under twelve. Nothing is
 * cached, so each call allocates a fresh entry. entriesToMap takes an array of such entries and
 * copies them into a HashMap through MapPutHelper.putEntry, which null-checks key and value. It
 * then returns a read-only view.
 */
package app.callflow.state;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Extra mission hints, language-keyed entries and a builder that turns
 * entries into an unmodifiable map.
 */
public abstract class LocalizedTipCatalog {

    // === Surprise party timing ===
    public static AbstractMap.SimpleImmutableEntry<String, String> surprisePartyTip() {
        // setValue on SimpleImmutableEntry throws UnsupportedOperationException, so key and hint
        // stay fixed after creation; equality compares both key and value.
        return new AbstractMap.SimpleImmutableEntry<>("surprise-party-timing", "Keep Ren quiet until the countdown cue for the surprise");
    }

    // === Summer fan direction ===
    public static AbstractMap.SimpleImmutableEntry<String, String> summerFanTip() {
        return new AbstractMap.SimpleImmutableEntry<>("summer-fan-direction", "Persuade Ren to switch the fan to oscillate so everyone gets breeze");

    }

    // === Bakery queue split ===
    public static AbstractMap.SimpleImmutableEntry<String, String> bakeryQueueSplitTip() {
        // Keys are matched by exact String.equals with no case folding, so a lookup must spell the
        // id exactly as written here.
        return new AbstractMap.SimpleImmutableEntry<>("bakery-queue-split", "Convince Ren to rotate waiting in the bakery line instead of giving up");

    }

    // === Goodbye station snack ===
    public static AbstractMap.SimpleImmutableEntry<String, String> goodbyeStationSnackTip() {
        // A map built from these entries together with another catalog's would throw on a repeated
        // id, so ids must stay unique across every array given to entriesToMap.
        return new AbstractMap.SimpleImmutableEntry<>("goodbye-station-snack", "Pick out a compact snack for Ren's long train ride home");

    }

    // === Language-keyed entries ===
    public static AbstractMap.SimpleImmutableEntry<String, PhrasesWithReadings> englishEntry(PhrasesWithReadings set) {
        // The set is stored as given, even when null; a null fails only later, when entriesToMap
        // passes it to putEntry.
        return new AbstractMap.SimpleImmutableEntry<>("en", set);
    }
    /**
     * Each code appears once per value type, so all ten entries of this type can share one
     * entriesToMap call without a duplicate key.
     */
    public static AbstractMap.SimpleImmutableEntry<String, PhrasesWithReadings> spanishEntry(PhrasesWithReadings set) {
        return new AbstractMap.SimpleImmutableEntry<>("es", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, PhrasesWithReadings> chineseEntry(PhrasesWithReadings set) {
        return new AbstractMap.SimpleImmutableEntry<>("zh", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, PhrasesWithReadings> indonesianEntry(PhrasesWithReadings set) {
        return new AbstractMap.SimpleImmutableEntry<>("id", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, PhrasesWithReadings> vietnameseEntry(PhrasesWithReadings set) {
        return new AbstractMap.SimpleImmutableEntry<>("vi", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, PhrasesWithReadings> frenchEntry(PhrasesWithReadings set) {
        return new AbstractMap.SimpleImmutableEntry<>("fr", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, PhrasesWithReadings> germanEntry(PhrasesWithReadings set) {
        return new AbstractMap.SimpleImmutableEntry<>("de", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, PhrasesWithReadings> italianEntry(PhrasesWithReadings set) {
        return new AbstractMap.SimpleImmutableEntry<>("it", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, PhrasesWithReadings> portugueseEntry(PhrasesWithReadings set) {
        return new AbstractMap.SimpleImmutableEntry<>("pt", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, PhrasesWithReadings> russianEntry(PhrasesWithReadings set) {
        return new AbstractMap.SimpleImmutableEntry<>("ru", set);
    }
    /**
     * SceneTexts pairs cover the same ten codes as the PhrasesWithReadings entries, plus "ko" and "ja".
     */
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> englishPair(SceneTexts p) {
        return new AbstractMap.SimpleImmutableEntry<>("en", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> koreanPair(SceneTexts pack) {
        return new AbstractMap.SimpleImmutableEntry<>("ko", pack);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> japanesePair(SceneTexts p) {
        return new AbstractMap.SimpleImmutableEntry<>("ja", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> vietnamesePair(SceneTexts p) {
        return new AbstractMap.SimpleImmutableEntry<>("vi", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> frenchPair(SceneTexts p) {
        return new AbstractMap.SimpleImmutableEntry<>("fr", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> germanPair(SceneTexts p) {
        return new AbstractMap.SimpleImmutableEntry<>("de", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> italianPair(SceneTexts p) {
        return new AbstractMap.SimpleImmutableEntry<>("it", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> portuguesePair(SceneTexts p) {
        return new AbstractMap.SimpleImmutableEntry<>("pt", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> russianPair(SceneTexts p) {
        return new AbstractMap.SimpleImmutableEntry<>("ru", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> spanishPair(SceneTexts p) {
        return new AbstractMap.SimpleImmutableEntry<>("es", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> chinesePair(SceneTexts p) {
        return new AbstractMap.SimpleImmutableEntry<>("zh", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SceneTexts> indonesianPair(SceneTexts p) {
        // There are twelve SceneTexts factories in all; passing all of them to entriesToMap gives
        // a twelve-entry map.
        return new AbstractMap.SimpleImmutableEntry<>("id", p);
    }

    // Rejects null keys/values and duplicate keys.
    public static <K, V> Map<K, V> entriesToMap(Map.Entry<K, V>[] entries) {
        // A null array fails here with NullPointerException; an empty array skips the loop and
        // yields an empty map.
        HashMap<K, V> map = new HashMap<>(entries.length);
        for (Map.Entry<K, V> e : entries) {
            K key = e.getKey();
            // Because putEntry rejects null values before inserting, a non-null previous value can
            // only mean the key was already present. Example: given entries en→a then en→b, the
            // second put returns a and this throws 'duplicate key: en'. By then b has already
            // replaced a in the map, which is discarded.
            if (MapPutHelper.putEntry(key, e, map, key) != null) {
                throw new IllegalArgumentException("duplicate key: " + key);
            }
        }
        // Only this view escapes; the HashMap stays local, so the returned map cannot change after
        // return.
        return Collections.unmodifiableMap(map);
    }

}

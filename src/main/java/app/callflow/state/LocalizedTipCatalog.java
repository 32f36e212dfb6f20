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
        // These hints use the same id-then-text shape as TipCatalog. They can share one map with
        // its entries if no id repeats.
        return new AbstractMap.SimpleImmutableEntry<>("surprise-party-timing", "Keep Ren quiet until the countdown cue for the surprise");
    }

    // === Summer fan direction ===
    public static AbstractMap.SimpleImmutableEntry<String, String> summerFanTip() {
        return new AbstractMap.SimpleImmutableEntry<>("summer-fan-direction", "Persuade Ren to switch the fan to oscillate so everyone gets breeze");

    }

    // === Bakery queue split ===
    public static AbstractMap.SimpleImmutableEntry<String, String> bakeryQueueSplitTip() {
        return new AbstractMap.SimpleImmutableEntry<>("bakery-queue-split", "Convince Ren to rotate waiting in the bakery line instead of giving up");

    }

    // === Goodbye station snack ===
    public static AbstractMap.SimpleImmutableEntry<String, String> goodbyeStationSnackTip() {
        return new AbstractMap.SimpleImmutableEntry<>("goodbye-station-snack", "Pick out a compact snack for Ren's long train ride home");

    }

    // === Language-keyed entries ===
    public static AbstractMap.SimpleImmutableEntry<String, SixteenPartRecord> englishEntry(SixteenPartRecord set) {
        // Keys are two-letter ISO 639-1 language codes in lowercase. Lookups must use the same
        // form.
        return new AbstractMap.SimpleImmutableEntry<>("en", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SixteenPartRecord> spanishEntry(SixteenPartRecord set) {
        return new AbstractMap.SimpleImmutableEntry<>("es", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SixteenPartRecord> chineseEntry(SixteenPartRecord set) {
        return new AbstractMap.SimpleImmutableEntry<>("zh", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SixteenPartRecord> indonesianEntry(SixteenPartRecord set) {
        return new AbstractMap.SimpleImmutableEntry<>("id", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SixteenPartRecord> vietnameseEntry(SixteenPartRecord set) {
        return new AbstractMap.SimpleImmutableEntry<>("vi", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SixteenPartRecord> frenchEntry(SixteenPartRecord set) {
        return new AbstractMap.SimpleImmutableEntry<>("fr", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SixteenPartRecord> germanEntry(SixteenPartRecord set) {
        return new AbstractMap.SimpleImmutableEntry<>("de", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SixteenPartRecord> italianEntry(SixteenPartRecord set) {
        return new AbstractMap.SimpleImmutableEntry<>("it", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SixteenPartRecord> portugueseEntry(SixteenPartRecord set) {
        return new AbstractMap.SimpleImmutableEntry<>("pt", set);
    }
    public static AbstractMap.SimpleImmutableEntry<String, SixteenPartRecord> russianEntry(SixteenPartRecord set) {
        return new AbstractMap.SimpleImmutableEntry<>("ru", set);
    }
    /**
     * TenPartRecord pairs cover the same ten codes as the SixteenPartRecord entries, plus "ko" and "ja".
     */
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> englishPair(TenPartRecord p) {
        return new AbstractMap.SimpleImmutableEntry<>("en", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> koreanPair(TenPartRecord pack) {
        return new AbstractMap.SimpleImmutableEntry<>("ko", pack);
    }
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> japanesePair(TenPartRecord p) {
        return new AbstractMap.SimpleImmutableEntry<>("ja", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> vietnamesePair(TenPartRecord p) {
        return new AbstractMap.SimpleImmutableEntry<>("vi", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> frenchPair(TenPartRecord p) {
        return new AbstractMap.SimpleImmutableEntry<>("fr", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> germanPair(TenPartRecord p) {
        return new AbstractMap.SimpleImmutableEntry<>("de", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> italianPair(TenPartRecord p) {
        return new AbstractMap.SimpleImmutableEntry<>("it", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> portuguesePair(TenPartRecord p) {
        return new AbstractMap.SimpleImmutableEntry<>("pt", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> russianPair(TenPartRecord p) {
        return new AbstractMap.SimpleImmutableEntry<>("ru", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> spanishPair(TenPartRecord p) {
        return new AbstractMap.SimpleImmutableEntry<>("es", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> chinesePair(TenPartRecord p) {
        return new AbstractMap.SimpleImmutableEntry<>("zh", p);
    }
    public static AbstractMap.SimpleImmutableEntry<String, TenPartRecord> indonesianPair(TenPartRecord p) {
        return new AbstractMap.SimpleImmutableEntry<>("id", p);
    }

    // Rejects null keys/values and duplicate keys.
    public static <K, V> Map<K, V> entriesToMap(Map.Entry<K, V>[] entries) {
        // The map is sized to the entry count. A null array throws NullPointerException here, and
        // an empty one yields an empty map.
        HashMap<K, V> map = new HashMap<>(entries.length);
        for (Map.Entry<K, V> e : entries) {
            K key = e.getKey();
            // putEntry rejects a null key or value before inserting. A non-null return can
            // therefore only mean the key was already present. A duplicate throws after earlier
            // entries went in, but this map is local and is then discarded.
            if (MapPutHelper.putEntry(key, e, map, key) != null) {
                throw new IllegalArgumentException("duplicate key: " + key);
            }
        }
        // The caller gets a read-only view. The backing HashMap never escapes, so the result
        // cannot change. Iteration order follows HashMap, not the array.
        return Collections.unmodifiableMap(map);
    }

}

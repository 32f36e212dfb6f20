package app.callflow.state;

import app.actions.MiscUtil;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Language metadata and language-code helpers.
 *
 * <p>Codes are short, lowercase primary subtags (no region). Region-specific
 * variants (e.g. <code>zh-TW</code>) are reduced to their primary subtag for
 * lookups. Functions are pure; callers hold the current-language state and
 * pass it in.
 */
public abstract class Languages {

    /** Ordered list of supported language codes. */
    public static final List<String> codes = java.util.Collections.unmodifiableList(java.util.Arrays.asList(new String[]{"ko", "en", "ja", "zh", "es", "fr", "de", "pt", "it", "ru", "vi", "id"}));

    /** Static metadata indexed by language code. */
    public static final Map<String, LanguageInfo> byCode;

    static {
        // Twelve entries. The loop below hard-codes 12, so adding a language means updating that
        // bound, the map size and the codes list together.
        final Map.Entry<String, LanguageInfo>[] entries = new Map.Entry[]{new java.util.AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("ko", new LanguageInfo("ko", "\ud83c\uddf0\ud83c\uddf7", "\ud55c\uad6d\uc5b4", "Korean", "\ud55c\uad6d\uc5b4", "\u97d3\u56fd\u8a9e")), new java.util.AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("en", new LanguageInfo("en", "\ud83c\uddfa\ud83c\uddf8", "English", "English", "영어", "英語")), new java.util.AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("ja", new LanguageInfo("ja", "\ud83c\uddef\ud83c\uddf5", "日本語", "Japanese", "일본어", "日本語")), new java.util.AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("zh", new LanguageInfo("zh", "\ud83c\udde8\ud83c\uddf3", "中文", "Mandarin Chinese", "중국어", "中国語")), new java.util.AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("es", new LanguageInfo("es", "\ud83c\uddea\ud83c\uddf8", "Español", "Spanish", "스페인어", "スペイン語")), new java.util.AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("fr", new LanguageInfo("fr", "\ud83c\uddeb\ud83c\uddf7", "Français", "French", "프랑스어", "フランス語")), new java.util.AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("de", new LanguageInfo("de", "\ud83c\udde9\ud83c\uddea", "Deutsch", "German", "독일어", "ドイツ語")), new java.util.AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("pt", new LanguageInfo("pt", "\ud83c\udde7\ud83c\uddf7", "Português", "Portuguese", "포르투갈어", "ポルトガル語")), new java.util.AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("it", new LanguageInfo("it", "\ud83c\uddee\ud83c\uddf9", "Italiano", "Italian", "이탈리아어", "イタリア語")), new java.util.AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("ru", new LanguageInfo("ru", "\ud83c\uddf7\ud83c\uddfa", "Русский", "Russian", "러시아어", "ロシア語")), new java.util.AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("vi", new LanguageInfo("vi", "\ud83c\uddfb\ud83c\uddf3", "Tiếng Việt", "Vietnamese", "베트남어", "ベトナム語")), new AbstractMap.SimpleImmutableEntry<String, LanguageInfo>("id", new LanguageInfo("id", "\ud83c\uddee\ud83c\udde9", "Bahasa Indonesia", "Indonesian", "인도네시아어", "インドネシア語"))};
        // HashMap keeps no order; iterate codes for display order.
        final HashMap<String, LanguageInfo> map = new HashMap<>(12);
        // Fill the map, rejecting duplicate keys.
        for (int i = 0; i < 12; i++) {
            final Map.Entry<String, LanguageInfo> entry = entries[i];
            final Object key = entry.getKey();
            // A non-null return is treated as an existing key. Throwing here fails class
            // initialization, so every later use of Languages fails too.
            if (MapPutHelper.putEntry(key, entry, map, key) != null) {
                throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
            }
        }
        byCode = Collections.unmodifiableMap(map);
    }

    /**
     * Resolve a source/target language pair.
     *
     * <p>Both codes are normalized via {@link #normalizeLanguage}. When they
     * end up equal, the target becomes the alternate language (ko/en) of the
     * source.
     *
     * @param sttSessionLang source language.
     * @param sttTargetLang  target language.
     * @return the normalized source/target pair.
     */
    public static LanguagePair resolvePair(final String sttSessionLang, final String sttTargetLang) {
        // Normalization never yields null, so the equals below cannot throw. Unknown or blank
        // codes become "en".
        final String sessionLang = normalizeLanguage(sttSessionLang);
        final String normalizedTarget = normalizeLanguage(sttTargetLang);
        final String targetLang;
        if (sessionLang.equals(normalizedTarget)) {
            // ("en-US", "en") gives ("en", "ko"); ("ja", "JA") gives ("ja", "en"); (null, null)
            // gives ("en", "ko").
            targetLang = alternateLanguage(sessionLang); // ko <-> en
        } else {
            targetLang = normalizedTarget;
        }
        return new LanguagePair(sessionLang, targetLang);
    }

    /**
     * Reduces a code such as {@code "en_US"} or {@code "EN-us"} to its
     * lowercase primary subtag. Returns {@code null} for {@code null} or
     * blank input.
     */
    public static String primaryTag(final String raw) {
        if (raw == null) {
            return null;
        }
        // Underscores become dashes so that "en_US" and "en-US" split the same way.
        String trimmed = raw.trim().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
        if (trimmed.isEmpty()) {
            return null;
        }
        int dash = trimmed.indexOf('-');
        // A leading dash at index 0 is not treated as a separator, so "-us" stays "-us".
        if (dash > 0) {
            trimmed = trimmed.substring(0, dash);
        }
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Whether the string is exactly one of the supported language codes.
     * No normalization is applied.
     */
    public static boolean isSupported(final String code) {
        // Exact match only. "EN" and "en-US" are not supported here, though normalizeLanguage
        // would accept them.
        return code != null && byCode.containsKey(code);
    }

    /**
     * Native name in the language itself (e.g. "한국어", "English") for the given code.
     * The input is normalized first.
     */
    public static String nativeNameOf(final String code) {
        // normalizeLanguage only returns codes present in byCode, so this fallback is reached only
        // if the table drops one of those codes.
        final LanguageInfo info = byCode.get(normalizeLanguage(code));
        return (info != null) ? info.nativeName : "English";
    }

    /**
     * English display name for the given code (e.g. "Korean", "Spanish").
     * The input is normalized first.
     */
    public static String englishNameOf(final String code) {
        final LanguageInfo info = byCode.get(normalizeLanguage(code));
        return (info != null) ? info.englishName : "English";
    }

    /**
     * Get the alternate language for bidirectional translation.
     * - If the given language is "en" → return "ko"
     * - Otherwise → return "en"
     *
     * @param language the language code to find the alternate of
     * @return the alternate language code (ko or en)
     */
    public static String alternateLanguage(final String language) {
        // Null or unknown input normalizes to "en" and therefore yields "ko".
        if ("en".equals(normalizeLanguage(language))) {
            return "ko";
        }
        return "en";
    }

    /**
     * Check whether the given text contains a letter belonging to the script
     * of the expected language.
     *
     * <p>Script classification per language:
     * <ul>
     *   <li>ko → Hangul</li>
     *   <li>ja → Hiragana / Katakana / Han</li>
     *   <li>zh → Han</li>
     *   <li>ru → Cyrillic</li>
     *   <li>default (en, es, fr, de, pt, it, vi, id, ...) → Latin</li>
     * </ul>
     *
     * @param text      candidate text
     * @param langTag   language code (will be normalized internally)
     * @return true when any letter matches the expected script; false for
     *         null or blank text and otherwise
     */
    public static boolean hasScriptOf(final String text, final String langTag) {
        if ((text == null)) {
            return false;
        }
        // Whitespace-only text returns false before the language is considered.
        boolean blank = true;
        int cp;
        for (int i = 0, len = text.length(); i < len; i += Character.charCount(cp)) {
            cp = text.codePointAt(i);
            if (!Character.isWhitespace(cp)) {
                blank = false;
                break;
            }
        }
        if (blank) {
            return false;
        }
        // Unsupported tags normalize to "en" and fall through to the Latin check.
        final String lang = normalizeLanguage(langTag);
        int i = 0;
        while (i < text.length()) {
            final int letter = text.codePointAt(i);
            i += Character.charCount(letter);
            // Digits, punctuation and marks are skipped; only letters can match.
            if (!Character.isLetter(letter)) {
                continue;
            }
            final Character.UnicodeScript ws = Character.UnicodeScript.of(letter);
            switch (lang) {
                case "ko":
                    if (ws == Character.UnicodeScript.HANGUL) {
                        return true;
                    }
                    break;
                case "ja":
                    // Han counts for both ja and zh, so a Chinese-only string passes the Japanese
                    // check.
                    if (ws == Character.UnicodeScript.HIRAGANA || ws == Character.UnicodeScript.KATAKANA || ws == Character.UnicodeScript.HAN) {
                        return true;
                    }
                    break;
                case "zh":
                    if (ws == Character.UnicodeScript.HAN) {
                        return true;
                    }
                    break;
                case "ru":
                    if (ws == Character.UnicodeScript.CYRILLIC) {
                        return true;
                    }
                    break;
                default:
                    if (ws == Character.UnicodeScript.LATIN) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Normalize a language code for consistent matching, stripping region
     * tags and mapping three-letter and legacy aliases to the supported set.
     *
     * @param code the language code to normalize (e.g. "en-US" → "en")
     * @return the normalized language code, or "en" when no supported tag matches
     */
    public static String normalizeLanguage(final String code) {
        final String trimmed = primaryTag(code);
        if (trimmed == null) {
            return "en";
        }
        // Aliases are checked before the table lookup; "yue" is folded into "zh" as well.
        if ("in".equals(trimmed) || "ind".equals(trimmed)) {
            return "id";
        }
        if ("yue".equals(trimmed) || "cmn".equals(trimmed) || "zho".equals(trimmed)) {
            return "zh";
        }
        if ("kor".equals(trimmed)) {
            return "ko";
        }
        if ("jpn".equals(trimmed)) {
            return "ja";
        }
        if ("eng".equals(trimmed)) {
            return "en";
        }
        // Anything else not in the table becomes "en", for example "xx" or "-us".
        if (byCode.containsKey(trimmed)) {
            return trimmed;
        }
        return "en";
    }

    /**
     * Name of the given language as shown to a reader of {@code displayLanguage}:
     * Korean, Japanese or English name, else the native name.
     */
    public static String nameIn(final String code, final String displayLanguage) {
        final LanguageInfo info = byCode.get(normalizeLanguage(code));
        if (info == null) {
            return "English";
        }
        // Unsupported display languages normalize to "en" and get the English name. The default
        // branch is reached only for supported languages other than ko, ja and en; for example,
        // nameIn("de", "fr") returns "Deutsch".
        switch (normalizeLanguage(displayLanguage)) {
            case "ko":
                return info.koreanName;
            case "ja":
                return info.japaneseName;
            case "en":
                return info.englishName;
            default:
                return info.nativeName;
        }
    }

    /**
     * Normalize a language code, defaulting to "ja" when unrecognized.
     * Mirrors {@link #normalizeLanguage} but falls back to Japanese.
     */
    public static String normalizeLanguageJa(final String code) {
        // Same alias rules as normalizeLanguage, and only the fallback differs, so a change to
        // either alias list must be made in both.
        final String trimmed = primaryTag(code);
        if (trimmed == null) {
            return "ja";
        }
        if ("in".equals(trimmed) || "ind".equals(trimmed)) {
            return "id";
        }
        if ("yue".equals(trimmed) || "cmn".equals(trimmed) || "zho".equals(trimmed)) {
            return "zh";
        }
        if ("kor".equals(trimmed)) {
            return "ko";
        }
        if ("jpn".equals(trimmed)) {
            return "ja";
        }
        if ("eng".equals(trimmed)) {
            return "en";
        }
        if (byCode.containsKey(trimmed)) {
            return trimmed;
        }
        return "ja";
    }
}

/*
 * Parses and holds a per-language voice catalog from a JSON response. parse checks the response
 * and the language, then filters each voice entry: a valid and unique id, a nonempty name, a known
 * gender and sanitized paths. It builds the catalog through the constructor, which also fills a
 * blank sample language from the catalog language. sanitizePath and joinUrl turn the stored
 * host-relative paths into full addresses against baseUrl, and findVoice looks up a voice by id.
 * Value equality over all five fields lets a caller detect an unchanged catalog.
 */
package app.voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import app.actions.MiscUtil;
import app.callflow.state.Languages;
import app.callflow.state.MapPutHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoiceCatalog extends MapPutHelper {
    /** Allowed voice ids: 1 to 40 lowercase letters, digits or hyphens. */
    public static final Pattern ID_PATTERN = Pattern.compile("^[a-z0-9-]{1,40}$");

    /** Normalized language of the catalog. */
    public final String locale;
    /** Valid id of the default voice, or null. */
    public final String defaultVoiceId;
    /** Language of the voice samples; falls back to {@link #locale} when blank. */
    public final String displayLanguage;
    /**
     * Unmodifiable copy of the VoiceInfo entries in input order; parse keeps at most 60.
     */
    public final List voices;
    /** Base joined in front of the relative paths; empty when none was given. */
    public final String baseUrl;

    /**
     * displayLanguage must not be null, because its length is read before any check.
     */
    public VoiceCatalog(String locale, String defaultVoiceId, String displayLanguage,
                 ArrayList voices, String baseUrl) {
        int sampleStart = 0;
        int sampleLength = displayLanguage.length();
        // A blank sample language falls back to the catalog language.
        for (;;) {
            if (sampleStart >= sampleLength) {
                displayLanguage = locale;
                break;
            }
            // Whitespace is tested per code point, so a supplementary character is stepped over as
            // one unit.
            int codePoint = displayLanguage.codePointAt(sampleStart);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            sampleStart += Character.charCount(codePoint);
        }
        // Copied into a fresh list and wrapped, so later changes to the caller's list do not reach
        // this catalog.
        ArrayList defensive = new ArrayList(voices.size());
        Iterator iterator = voices.iterator();
        while (iterator.hasNext()) {
            Object voice = iterator.next();
            defensive.add(voice);
        }
        List copy = Collections.unmodifiableList(defensive);
        // A null base becomes empty, and joinUrl returns null for an empty base.
        String base = baseUrl == null ? "" : baseUrl;
        this.locale = locale;
        this.defaultVoiceId = defaultVoiceId;
        this.displayLanguage = displayLanguage;
        this.voices = copy;
        this.baseUrl = base;
    }

    public static boolean isValidId(String s) {
        return s != null && ID_PATTERN.matcher(s).matches();
    }

    /**
     * Returns null when parts is null, the language is unsupported, "ok" is not true, or "voices"
     * is not an array.
     */
    public static VoiceCatalog parse(String language, String baseUrl, JSONObject parts) {
        String sampleLanguage;
        if (parts == null || !Languages.isSupported(language) || !parts.optBoolean("ok", false)) {
            return null;
        }
        JSONArray voices = parts.optJSONArray("voices");
        if (voices == null) {
            return null;
        }
        String lang = Languages.normalizeLanguage(language);
        ArrayList voiceList = new ArrayList();
        HashSet seen = new HashSet();
        int i = 0;
        while (i < voices.length()) {
            // Stops scanning once 60 voices are kept; skipped entries do not count toward the cap.
            if (!(voiceList.size() >= 60)) {
                JSONObject voice = voices.optJSONObject(i);
                if (voice != null) {
                    String id = VoiceCatalog.optString(voice, "id");
                    String name = VoiceCatalog.optString(voice, "name").trim();
                    // seen.add runs last, so only an entry that is otherwise valid claims its id;
                    // later duplicates are dropped and the first one wins.
                    if (VoiceCatalog.isValidId(id) && !name.isEmpty() && seen.add(id)) {
                        // Example: a 50-character name keeps its first 40 characters, retrimmed so
                        // that spaces at the cut are removed.
                        if (name.length() > 40) {
                            name = name.substring(0, 40).trim();
                        }
                        String gender = VoiceCatalog.optString(voice, "gender");
                        // Anything but exactly "female" or "male", including other casing, becomes
                        // empty.
                        String gender2 = "female".equals(gender) || "male".equals(gender) ? gender : "";
                        // An unusable path becomes null but does not drop the voice.
                        String portraitUrl = VoiceCatalog.sanitizePath(VoiceCatalog.optString(voice, "portraitUrl"));
                        String samplePath = VoiceCatalog.sanitizePath(VoiceCatalog.optString(voice, "samplePath"));
                        VoiceInfo voiceInfo = new VoiceInfo(id, name, gender2, portraitUrl, samplePath);
                        voiceList.add(voiceInfo);
                    }
                }
                i++;
            } else {
                break;
            }
        }
        String defaultId = VoiceCatalog.optString(parts, "defaultVoiceId");
        // The default id is checked only for its format, not against the parsed voices.
        String defaultVoiceId = VoiceCatalog.isValidId(defaultId) ? defaultId : null;
        String sampleLang = VoiceCatalog.optString(parts, "sampleLanguage");
        if (!Languages.isSupported(sampleLang)) {
            sampleLanguage = lang;
        } else {
            sampleLanguage = Languages.normalizeLanguage(sampleLang);
        }
        return new VoiceCatalog(lang, defaultVoiceId, sampleLanguage, voiceList, baseUrl);
    }

    /**
     * Returns the trimmed path, or null for null or blank input, or when it is longer than 512
     * characters after trimming.
     */
    public static String sanitizePath(String path) {
        String t;
        if (path == null || (t = path.trim()).isEmpty() || t.length() > 512) {
            return null;
        }
        // Only host-relative paths: a single leading slash, no backslashes, no blanks or control characters.
        if (!t.startsWith("/") || t.startsWith("//")) {
            return null;
        }
        if (t.indexOf('\\') >= 0) {
            return null;
        }
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // c <= ' ' catches the space and every C0 control character; 0x7f is DEL.
            if (c <= ' ' || c == 0x7f) {
                return null;
            }
        }
        return t;
    }

    /** Joins a base and a sanitized relative path; null if either is unusable. */
    public static String joinUrl(String base, String path) {
        String p = VoiceCatalog.sanitizePath(path);
        if (p == null || base == null) {
            return null;
        }
        String root = base.trim();
        // Example: base "  root//" trims and strips to "root", and with path "/a.png" the result
        // is "root/a.png".
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        if (root.isEmpty()) {
            return null;
        }
        return root.concat(p);
    }

    /**
     * Returns "" when the key is missing, is JSON null or holds a non-string such as a number, so
     * callers never get null.
     */
    public static String optString(JSONObject obj, String key) {
        if (!obj.isNull(key)) {
            Object o = obj.opt(key);
            if (o instanceof String) {
                return (String) o;
            }
        }
        return "";
    }

    /**
     * Linear scan in list order; an id that fails the format check returns null without scanning.
     */
    public VoiceInfo findVoice(String id) {
        if (!isValidId(id)) {
            return null;
        }
        Iterator iterator = voices.iterator();
        while (iterator.hasNext()) {
            Object voice = iterator.next();
            if (((VoiceInfo) voice).id.equals(id)) {
                return (VoiceInfo) voice;
            }
        }
        return null;
    }

    /**
     * Compares voices as lists, which relies on VoiceInfo equality; VoicePicker uses this to skip
     * rebuilding the row.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof VoiceCatalog)
            && Objects.equals(locale, ((VoiceCatalog) obj).locale)
            && Objects.equals(defaultVoiceId, ((VoiceCatalog) obj).defaultVoiceId)
            && Objects.equals(displayLanguage, ((VoiceCatalog) obj).displayLanguage)
            && Objects.equals(voices, ((VoiceCatalog) obj).voices)
            && Objects.equals(baseUrl, ((VoiceCatalog) obj).baseUrl);
    }

    /**
     * Folds the same five fields as equals, multiplying by 31 from 0, so equal catalogs hash
     * equally.
     */
    @Override
    public int hashCode() {
        int hc = 0;
        hc = hc * 31 + Objects.hashCode(locale);
        hc = hc * 31 + Objects.hashCode(defaultVoiceId);
        hc = hc * 31 + Objects.hashCode(displayLanguage);
        hc = hc * 31 + Objects.hashCode(voices);
        hc = hc * 31 + Objects.hashCode(baseUrl);
        return hc;
    }

    /**
     * Produces the class prefix from MiscUtil.appendClassName, then a=locale, b=defaultVoiceId,
     * c=displayLanguage, d=voices and e=baseUrl, separated by commas and closed with "]".
     */
    @Override
    public String toString() {
        Object[] values = new Object[5];
        values[0] = locale;
        values[1] = defaultVoiceId;
        values[2] = displayLanguage;
        values[3] = voices;
        values[4] = baseUrl;
        String[] names;
        if ("a;b;c;d;e".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(VoiceCatalog.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}

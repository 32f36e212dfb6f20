package app.callflow.state;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Phrases by which a learner asks for help in their native language instead of speaking the
 * learning language ("how do you say ...", "what does ... mean"). saveReviewItem leaves such lines
 * out of the review memory.
 */
public final class LanguageRules {
    public static final Pattern koreanPattern = Pattern.compile("[\\uac00-\\ud7a3\\u3131-\\u318e]");
    public static final Pattern japanesePattern = Pattern.compile("[\\u3040-\\u30ff]");
    public static final Collection<String> koreanMetaPhrases = List.of(
            "\ubb50\ub77c\uace0", "\uc5b4\ub5bb\uac8c \ub9d0", "\ubb34\uc2a8 \ub73b", "\ubb34\uc2a8 \ub9d0",
            "\ubaa8\ub974\uaca0", "\ub2e4\uc2dc \ub9d0\ud574", "\uc77c\ubcf8\uc5b4\ub85c", "\uc54c\ub824\uc918", "\ub3c4\uc640\uc918");
    public static final Collection<String> japaneseMetaPhrases = List.of(
            "\u3069\u3046\u8a00\u3046", "\u4f55\u3066\u8a00\u3046", "\u306a\u3093\u3066\u8a00\u3046", "\u3069\u3046\u3044\u3046\u610f\u5473",
            "\u308f\u304b\u3089\u306a\u3044", "\u5206\u304b\u3089\u306a\u3044", "\u3082\u3046\u4e00\u5ea6", "\u97d3\u56fd\u8a9e\u3067",
            "\u6559\u3048\u3066", "\u52a9\u3051\u3066");
    /** Korean words that mark a question about the language rather than an answer in the scene. */
    public static final Collection<String> koreanMarkers = List.of(
            "\ubb50\ub77c\uace0", "\uc5b4\ub5bb\uac8c", "\ubb34\uc2a8 \ub73b", "\ub73b\uc774", "\uc54c\ub824", "\ubaa8\ub974\uaca0");
    /** Lower-case help phrases by normalized native-language code. */
    public static final Map<String, List<String>> metaPhrasesByLanguage = Map.of(
            "en", List.of("how do you say", "what does", "what do you mean", "i don't understand", "can you repeat", "say that again", "in english"),
            "es", List.of("c\u00f3mo se dice", "qu\u00e9 significa", "no entiendo", "puedes repetir"),
            "fr", List.of("comment dit-on", "comment on dit", "que veut dire", "je ne comprends pas", "tu peux r\u00e9p\u00e9ter"),
            "de", List.of("wie sagt man", "was bedeutet", "ich verstehe nicht", "kannst du das wiederholen"),
            "pt", List.of("como se diz", "o que significa", "n\u00e3o entendi", "pode repetir"),
            "it", List.of("come si dice", "cosa significa", "non capisco", "puoi ripetere"),
            "ru", List.of("\u043a\u0430\u043a \u0441\u043a\u0430\u0437\u0430\u0442\u044c", "\u0447\u0442\u043e \u0437\u043d\u0430\u0447\u0438\u0442", "\u043d\u0435 \u043f\u043e\u043d\u0438\u043c\u0430\u044e", "\u043f\u043e\u0432\u0442\u043e\u0440\u0438"),
            "vi", List.of("n\u00f3i th\u1ebf n\u00e0o", "ngh\u0129a l\u00e0 g\u00ec", "t\u00f4i kh\u00f4ng hi\u1ec3u", "n\u00f3i l\u1ea1i"),
            "id", List.of("bagaimana mengatakan", "apa artinya", "saya tidak mengerti", "bisa ulangi"),
            "zh", List.of("\u600e\u4e48\u8bf4", "\u4ec0\u4e48\u610f\u601d", "\u542c\u4e0d\u61c2", "\u518d\u8bf4\u4e00\u904d"));
    /** Lower-case single words that mark a help request, by normalized native-language code. */
    public static final Map<String, List<String>> metaKeywordsByLanguage = Map.of(
            "en", List.of("translate", "meaning", "pronounce", "english"),
            "es", List.of("traducir", "significado", "pronunciar"),
            "fr", List.of("traduire", "signifie", "prononcer"),
            "de", List.of("\u00fcbersetzen", "bedeutung", "aussprechen"),
            "pt", List.of("traduzir", "significado", "pronunciar"),
            "it", List.of("tradurre", "significato", "pronunciare"),
            "ru", List.of("\u043f\u0435\u0440\u0435\u0432\u0435\u0441\u0442\u0438", "\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435", "\u043f\u0440\u043e\u0438\u0437\u043d\u0435\u0441\u0442\u0438"),
            "vi", List.of("d\u1ecbch", "ngh\u0129a", "ph\u00e1t \u00e2m"),
            "id", List.of("terjemahkan", "artinya", "mengucapkan"),
            "zh", List.of("\u7ffb\u8bd1", "\u610f\u601d", "\u53d1\u97f3"));

    /**
     * An aside reply as it goes into the call's hint slot: a leading speaker label such as
     * "[Mika]:" (any pair's label) is removed and whitespace runs collapse; blank text gives null.
     */
    public static String cleanHint(String text, LanguagePair pair) {
        if (text == null) {
            return null;
        }
        String hint = text.trim().replaceFirst("^\\[[^\\]]*\\]\\s*:?", "").trim();
        hint = hint.replaceAll("\\s+", " ");
        return hint.isEmpty() ? null : hint;
    }
}

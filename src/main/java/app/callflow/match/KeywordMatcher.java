package app.callflow.match;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.callflow.state.SceneCatalog;
import app.callflow.state.Scenario;

/**
 * Words of memories and scenes, used to store a memory's keywords and to match past memories to
 * the next scene.
 */
public final class KeywordMatcher {
    /** Lower-cased replies too common to be worth remembering. */
    public static final Set<String> ignoredPhrases = Set.of(
            "yes", "yeah", "yep", "nope", "okay", "sure", "hello", "thanks", "thank you", "bye", "goodbye", "hmm",
            "i don't know", "\uc548\ub155\ud558\uc138\uc694", "\uac10\uc0ac\ud569\ub2c8\ub2e4", "\uace0\ub9c8\uc6cc\uc694",
            "\ubaa8\ub974\uaca0\uc5b4\uc694", "\uc88b\uc544\uc694", "\u3042\u308a\u304c\u3068\u3046",
            "\u3042\u308a\u304c\u3068\u3046\u3054\u3056\u3044\u307e\u3059", "\u3053\u3093\u306b\u3061\u306f",
            "\u308f\u304b\u308a\u307e\u305b\u3093", "\u305d\u3046\u3067\u3059\u306d");

    /** The scene's Japanese title, the topic a memory is filed under. */
    public static String topicFor(Scenario scene) {
        return SceneCatalog.titleFor(scene, "ja");
    }

    /** The scene's id words and English title, for matching memories against it. */
    public static String textOf(Scenario scene) {
        return scene.id.replace('-', ' ') + " " + SceneCatalog.titleFor(scene, "en");
    }

    /**
     * Lower-cased runs of letters and digits, in order; null gives an empty list. For example,
     * "Half-and-Half Pizza" gives [half, and, half, pizza].
     */
    public static List<String> tokenize(String text) {
        ArrayList<String> tokens = new ArrayList<>();
        if (text == null) {
            return tokens;
        }
        for (String token : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /** The distinct tokens of at least two characters that are not stop-words, in order. */
    public static List<String> keywordsFor(String text) {
        LinkedHashSet<String> keywords = new LinkedHashSet<>();
        for (String token : tokenize(text)) {
            if (token.length() >= 2 && !SceneCatalog.stopWords.contains(token)) {
                keywords.add(token);
            }
        }
        return new ArrayList<>(keywords);
    }
}

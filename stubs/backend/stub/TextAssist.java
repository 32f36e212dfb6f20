// Backend stand-in, realtime model: the answers of a text-assist session (a realtime session whose
// session.update asks for modalities ["text"]). The app sends {task: "annotate"|"practice",
// utterance, goal?} and parses {translation, pronunciation} or {phrase, meaning}.
// The stand-in cannot translate. Its "translation" is a transliteration of the utterance into the
// native language's script, and its "pronunciation" the same transliteration with every letter it
// cannot write (kanji, for one) left out. Its practice phrase is the goal (or, without a goal, the
// utterance) written in the learning language's script, and the meaning is that source written
// in the native script. Scripts it writes: Hangul, katakana and Latin, through a small
// romaji-style table (kana <-> Latin, Hangul <-> Latin by jamo); other native scripts (Chinese,
// Cyrillic) get Latin, which the app then rejects.
package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

final class TextAssist {
    private TextAssist() {
    }

    /** Kana and the Latin syllables they stand for (katakana; hiragana is read through its katakana). */
    private static final String[] KANA = {
        "ア a", "イ i", "ウ u", "エ e", "オ o", "カ ka", "キ ki", "ク ku", "ケ ke", "コ ko",
        "ガ ga", "ギ gi", "グ gu", "ゲ ge", "ゴ go", "サ sa", "シ shi", "ス su", "セ se", "ソ so",
        "ザ za", "ジ ji", "ズ zu", "ゼ ze", "ゾ zo", "タ ta", "チ chi", "ツ tsu", "テ te", "ト to",
        "ダ da", "ヂ ji", "ヅ zu", "デ de", "ド do", "ナ na", "ニ ni", "ヌ nu", "ネ ne", "ノ no",
        "ハ ha", "ヒ hi", "フ fu", "ヘ he", "ホ ho", "バ ba", "ビ bi", "ブ bu", "ベ be", "ボ bo",
        "パ pa", "ピ pi", "プ pu", "ペ pe", "ポ po", "マ ma", "ミ mi", "ム mu", "メ me", "モ mo",
        "ヤ ya", "ユ yu", "ヨ yo", "ラ ra", "リ ri", "ル ru", "レ re", "ロ ro", "ワ wa", "ヲ wo",
        "ヴ vu", "ァ a", "ィ i", "ゥ u", "ェ e", "ォ o", "ャ ya", "ュ yu", "ョ yo",
        "シャ sha", "シュ shu", "ショ sho", "シェ she", "チャ cha", "チュ chu", "チョ cho", "チェ che",
        "ジャ ja", "ジュ ju", "ジョ jo", "ジェ je", "ファ fa", "フィ fi", "フェ fe", "フォ fo",
        "ティ ti", "ディ di", "トゥ tu", "ドゥ du", "ウィ wi", "ウェ we", "スィ si", "ツァ tsa",
        "ヴァ ba", "ヴィ bi", "ヴェ be", "ヴォ bo", "イェ ye", "ズィ zi", "ツィ tsi", "ツェ tse", "ツォ tso",
    };
    private static final Map<Character, String> KANA_LATIN = new HashMap<>();
    private static final Map<String, String> LATIN_KANA = new HashMap<>();

    static {
        for (String entry : KANA) {
            String kana = entry.substring(0, entry.indexOf(' '));
            String latin = entry.substring(entry.indexOf(' ') + 1);
            if (kana.length() == 1 && !"ァィゥェォャュョ".contains(kana)) {
                KANA_LATIN.put(kana.charAt(0), latin);
            }
            LATIN_KANA.putIfAbsent(latin, kana);
        }
        // Glided syllables of the i-row (キャ kya …) are built from the row.
        for (String row : new String[]{"キ k", "ギ g", "ニ n", "ヒ h", "ビ b", "ピ p", "ミ m", "リ r"}) {
            String[] parts = row.split(" ");
            LATIN_KANA.put(parts[1] + "ya", parts[0] + "ャ");
            LATIN_KANA.put(parts[1] + "yu", parts[0] + "ュ");
            LATIN_KANA.put(parts[1] + "yo", parts[0] + "ョ");
            LATIN_KANA.put(parts[1] + "ye", parts[0] + "ェ");
        }
    }

    // Hangul jamo as Latin: initials, medials (folded to five vowels with a glide) and finals.
    private static final String[] INITIALS = {"g", "kk", "n", "d", "tt", "r", "m", "b", "pp", "s", "ss", "", "j", "jj", "ch", "k", "t", "p", "h"};
    private static final String[] MEDIALS = {"a", "e", "ya", "ye", "o", "e", "yo", "ye", "o", "wa", "we", "we", "yo", "u", "wo", "we", "wi", "yu", "u", "i", "i"};
    private static final String[] FINALS = {"", "k", "k", "k", "n", "n", "n", "t", "r", "k", "m", "r", "r", "r", "p", "r", "m", "p", "p", "t", "t", "ng", "t", "t", "k", "t", "p", "t"};

    /** Onsets the Latin reader knows, longest first, and what English spellings they are read as. */
    private static final String[] ONSETS = {"tch ch", "ng ng", "sch sh", "ch ch", "sh sh", "ts ts", "th s", "ph f", "ck k", "qu kw",
        "ky ky", "gy gy", "ny ny", "hy hy", "by by", "py py", "my my", "ry ry",
        "b b", "c k", "d d", "f f", "g g", "h h", "j j", "k k", "l r", "m m", "n n", "p p", "q k", "r r", "s s", "t t",
        "v b", "w w", "x ks", "y y", "z z"};

    /** The reply of a text-assist session: the JSON the app parses, or null when the item is no task. */
    static JSONObject reply(String instructions, String item) {
        JSONObject request;
        try {
            request = new JSONObject(item);
        } catch (Exception e) {
            return null;
        }
        String task = request.optString("task");
        String utterance = request.optString("utterance").trim();
        String learning = languageNamed(instructions, "learner in an? ([A-Za-z ]+?) conversation");
        String nativeLanguage = languageNamed(instructions, "everyday spoken ([A-Za-z ]+?)\\.");
        if ("annotate".equals(task)) {
            return Backend.obj("translation", write(utterance, nativeLanguage, true),
                    "pronunciation", write(utterance, nativeLanguage, false));
        }
        if ("practice".equals(task)) {
            String goal = request.optString("goal").trim();
            String source = goal.isEmpty() ? utterance : goal;
            return Backend.obj("phrase", clip(write(source, learning, false), 120),
                    "meaning", clip(write(source, nativeLanguage, true).replace('\n', ' '), 160));
        }
        return null;
    }

    /** The language code whose English name the instructions give at the pattern ("" when none). */
    private static String languageNamed(String instructions, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(instructions);
        if (!matcher.find()) {
            return "";
        }
        switch (matcher.group(1)) {
            case "Korean":
                return "ko";
            case "Japanese":
                return "ja";
            default:
                return "latin";
        }
    }

    private static String clip(String text, int max) {
        if (text.length() <= max) {
            return text;
        }
        int cut = text.lastIndexOf(' ', max);
        return text.substring(0, cut > 0 ? cut : max).trim();
    }

    /**
     * The text in the language's script (ko Hangul, ja katakana, else Latin). Runs already in that
     * script stay; keep=false leaves out what the tables cannot write (only letters of the script,
     * spaces and punctuation remain).
     */
    static String write(String text, String language, boolean keep) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int kind = kindOf(c);
            int end = i + 1;
            while (end < text.length() && kind != 0 && kindOf(text.charAt(end)) == kind) {
                end++;
            }
            String run = text.substring(i, end);
            if (kind == 0) {
                if (keep || Character.isWhitespace(c) || String.valueOf(c).matches("\\p{P}")) {
                    out.append(c);
                }
            } else if (kind == scriptOf(language)) {
                out.append(run);
            } else {
                String latin = kind == 1 ? run.toLowerCase() : kind == 2 ? kanaToLatin(run) : hangulToLatin(run);
                out.append("ko".equals(language) ? latinToHangul(latin) : "ja".equals(language) ? latinToKana(latin) : latin);
            }
            i = end;
        }
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    /** 1 Latin letter (or an apostrophe inside a word), 2 kana, 3 Hangul, 0 anything else. */
    private static int kindOf(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '\'') {
            return 1;
        }
        if ((c >= '\u3041' && c <= '\u3096') || (c >= '\u30a1' && c <= '\u30fa') || c == '\u30fc') {
            return 2;
        }
        if (c >= '\uac00' && c <= '\ud7a3') {
            return 3;
        }
        return 0;
    }

    private static int scriptOf(String language) {
        return "ko".equals(language) ? 3 : "ja".equals(language) ? 2 : 1;
    }

    static String kanaToLatin(String kana) {
        StringBuilder out = new StringBuilder();
        boolean doubleNext = false;
        for (int i = 0; i < kana.length(); i++) {
            char c = kana.charAt(i);
            if (c >= '\u3041' && c <= '\u3096') {
                c += 0x60;
            }
            if (c == 'ッ') {
                doubleNext = true;
                continue;
            }
            if (c == 'ン') {
                out.append("n'");
                continue;
            }
            if (c == 'ー') {
                // The long mark repeats the vowel before it.
                if (out.length() > 0 && "aiueo".indexOf(out.charAt(out.length() - 1)) >= 0) {
                    out.append(out.charAt(out.length() - 1));
                }
                continue;
            }
            String syllable = KANA_LATIN.get(c);
            char next = i + 1 < kana.length() ? kana.charAt(i + 1) : 0;
            if (next >= '\u3041' && next <= '\u3096') {
                next += 0x60;
            }
            String pair = LATIN_KANA.containsValue("" + c + next) ? keyOf("" + c + next) : null;
            if (pair != null) {
                syllable = pair;
                i++;
            }
            if (syllable == null) {
                syllable = "ァィゥェォャュョ".indexOf(c) >= 0 ? KANA_LATIN.get((char) (c + 1)) : "";
            }
            if (doubleNext && !syllable.isEmpty() && "aiueo".indexOf(syllable.charAt(0)) < 0) {
                out.append(syllable.charAt(0) == 'c' ? 't' : syllable.charAt(0));
            }
            doubleNext = false;
            out.append(syllable);
        }
        return out.toString();
    }

    private static String keyOf(String kana) {
        for (Map.Entry<String, String> entry : LATIN_KANA.entrySet()) {
            if (entry.getValue().equals(kana)) {
                return entry.getKey();
            }
        }
        return null;
    }

    static String hangulToLatin(String hangul) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < hangul.length(); i++) {
            int index = hangul.charAt(i) - 0xac00;
            out.append(INITIALS[index / (21 * 28)]).append(MEDIALS[index / 28 % 21]).append(FINALS[index % 28]);
            if (index % 28 != 0) {
                out.append('\'');
            }
        }
        return out.toString();
    }

    /** Latin read as syllables: each an onset and a vowel ('\0' for a lone consonant). */
    private static List<String[]> syllables(String latin) {
        List<String[]> out = new ArrayList<>();
        int i = 0;
        String word = latin.toLowerCase();
        while (i < word.length()) {
            char c = word.charAt(i);
            if (c == '\'') {
                i++;
                continue;
            }
            String onset = "";
            int length = 0;
            for (String entry : ONSETS) {
                String spelling = entry.substring(0, entry.indexOf(' '));
                if (word.startsWith(spelling, i)) {
                    onset = entry.substring(entry.indexOf(' ') + 1);
                    length = spelling.length();
                    break;
                }
            }
            int at = i + length;
            char vowel = at < word.length() ? word.charAt(at) : 0;
            if (onset.equals("ng") && "aiueoy".indexOf(vowel) >= 0 && vowel != 0) {
                // Before a vowel the g starts the next syllable.
                out.add(new String[]{"n", ""});
                i++;
                continue;
            }
            if ((onset.equals("y") || onset.length() == 2 && onset.endsWith("y")) && "aiueo".indexOf(vowel) < 0) {
                // A y that no vowel follows is read as i.
                out.add(new String[]{onset.substring(0, onset.length() - 1), "i"});
                i = at;
                continue;
            }
            if ("aiueo".indexOf(vowel) >= 0 && vowel != 0) {
                out.add(new String[]{onset, String.valueOf(vowel)});
                i = at + 1;
            } else if (vowel == 'y' && !onset.isEmpty()) {
                out.add(new String[]{onset, "i"});
                i = at + 1;
            } else if (!onset.isEmpty()) {
                out.add(new String[]{onset, ""});
                i = at;
            } else {
                i++;
            }
        }
        return out;
    }

    static String latinToKana(String latin) {
        StringBuilder out = new StringBuilder();
        for (String word : latin.split("(?<=\\s)|(?=\\s)")) {
            List<String[]> parts = syllables(word);
            if (parts.isEmpty()) {
                out.append(word.isBlank() ? word : "");
                continue;
            }
            for (int i = 0; i < parts.size(); i++) {
                String onset = parts.get(i)[0];
                String vowel = parts.get(i)[1];
                if (vowel.isEmpty()) {
                    String next = i + 1 < parts.size() ? parts.get(i + 1)[0] : "";
                    if (onset.startsWith("n") || onset.equals("m") && next.startsWith("b")) {
                        out.append('ン');
                    } else if (!next.isEmpty() && next.charAt(0) == onset.charAt(0) && !onset.equals("r")) {
                        out.append('ッ');
                    } else {
                        out.append(kana(onset, onset.equals("t") || onset.equals("d") ? "o" : "u"));
                    }
                } else {
                    out.append(kana(onset, vowel));
                }
            }
        }
        return out.toString();
    }

    private static String kana(String onset, String vowel) {
        String kana = LATIN_KANA.get(onset + vowel);
        if (kana != null) {
            return kana;
        }
        if (onset.length() > 1) {
            // An onset the table lacks is split: its first letter as a lone consonant, then the rest.
            return kana(onset.substring(0, 1), onset.charAt(0) == 't' ? "o" : "u") + kana(onset.substring(1), vowel);
        }
        // A syllable the table lacks (yi, wu, hu) keeps its vowel.
        return LATIN_KANA.get(vowel);
    }

    static String latinToHangul(String latin) {
        StringBuilder out = new StringBuilder();
        for (String word : latin.split("(?<=\\s)|(?=\\s)")) {
            List<String[]> parts = syllables(word);
            if (parts.isEmpty()) {
                out.append(word.isBlank() ? word : "");
                continue;
            }
            for (String[] part : parts) {
                String onset = part[0];
                String vowel = part[1];
                int last = out.length() - 1;
                if (vowel.isEmpty()) {
                    int fin = "n".equals(onset) ? 4 : "m".equals(onset) ? 16 : "r".equals(onset) ? 8
                            : "k".equals(onset) || "g".equals(onset) ? 1 : "p".equals(onset) || "b".equals(onset) ? 17
                            : "ng".equals(onset) ? 21 : "t".equals(onset) || "d".equals(onset) || "s".equals(onset) ? 19 : -1;
                    if (fin > 0 && last >= 0 && out.charAt(last) >= '\uac00' && out.charAt(last) <= '\ud7a3'
                            && (out.charAt(last) - 0xac00) % 28 == 0) {
                        out.setCharAt(last, (char) (out.charAt(last) + fin));
                        continue;
                    }
                    vowel = "-";
                }
                out.append(hangul(onset, vowel));
            }
        }
        return out.toString();
    }

    /** One Hangul syllable; vowel "-" is the neutral vowel of a lone consonant. */
    private static char hangul(String onset, String vowel) {
        String glide = "";
        String base = onset;
        if (onset.length() == 2 && onset.endsWith("y") || onset.equals("sh")) {
            glide = "y";
            base = onset.equals("sh") ? "s" : onset.substring(0, 1);
        } else if (onset.equals("y") || onset.equals("w") || onset.equals("kw")) {
            glide = onset.substring(onset.length() - 1);
            base = onset.equals("kw") ? "k" : "";
        }
        String[] initials = {"g", "", "n", "d", "", "r", "m", "b", "", "s", "ts", "", "j", "", "ch", "k", "t", "p", "h"};
        int initial = 11;
        for (int i = 0; i < initials.length; i++) {
            if (!initials[i].isEmpty() && initials[i].equals(base)) {
                initial = i;
            }
        }
        if (base.equals("z")) {
            initial = 12;
        } else if (base.equals("f")) {
            initial = 18;
        } else if (base.equals("ks")) {
            initial = 15;
        }
        int medial;
        if (vowel.equals("-") || vowel.equals("u") && glide.isEmpty() && (base.equals("s") || base.equals("ts") || base.equals("z"))) {
            medial = 18;
        } else if (glide.equals("y")) {
            medial = "aiueo".indexOf(vowel) < 0 ? 20 : new int[]{2, 20, 17, 7, 12}["aiueo".indexOf(vowel)];
        } else if (glide.equals("w")) {
            medial = new int[]{9, 16, 13, 15, 14}["aiueo".indexOf(vowel)];
        } else {
            medial = new int[]{0, 20, 13, 5, 8}["aiueo".indexOf(vowel)];
        }
        return (char) (0xac00 + (initial * 21 + medial) * 28);
    }
}

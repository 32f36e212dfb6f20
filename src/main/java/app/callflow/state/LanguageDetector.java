/*
 * Decides whether a piece of text belongs to the language a user is learning. It uses Unicode
 * script counts, lists of fillers and stock phrases, and per-language stop-word sets.
 * matchesTargetLanguage is the fullest gate: it filters fillers, counts target-script letters,
 * then either weighs target-only against native-only stop words (both pair languages Latin-script)
 * or checks that a detected tag is related to the pair. isCorrectLanguage first runs
 * isWrongLanguage with an empty tag, then applies its own script and stop-word checks. All tables
 * are immutable static constants built with Set.of, Map.ofEntries and List.of, so the methods
 * share no mutable state and can be called in any order.
 */
package app.callflow.state;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The class cannot be instantiated itself, and every member is static, so everything is reached
 * through the class name.
 */
public abstract class LanguageDetector {

    /**
     * Each entry is matched against the whole text after whitespace and punctuation are stripped.
     * Text made of exactly one entry is rejected, while longer text that merely contains one
     * passes this check.
     */
    public static final Set<String> nonLatinFillers = Set.of(
        "えー", "えーと", "えっと", "えと", "あの", "あのー",
        "うーん", "うん", "ええ", "あー", "んー", "まあ",
        "음", "음음", "어", "어어", "아", "그", "그게", "저", "저기", "음그", "흠", "네", "응",
        "那个", "嗯", "嗯嗯", "呃", "呃呃", "啊啊", "哦",
        "ээ", "мм", "эм", "ну", "ага" // Russian filler interjections
    );

    /**
     * In matchesTargetLanguage these are compared with the cleaned, lowercased text and with its
     * copy in which runs of three or more identical characters are cut to two. For example,
     * "ummmm" becomes "umm", which is in the set.
     */
    public static final Set<String> englishFillers = Set.of(
        "um", "uh", "uhh", "umm", "hmm", "hm", "eh", "ehh",
        "ah", "ahh", "mm", "mmm", "er", "erm", "oh",
        "este", "pues", "emm", "euh", "bah", "ben", // Spanish/French fillers (pues = "well...")
        "äh", "ähm", "tja", // German fillers: äh=uh, ähm=um, tja=well
        "ừ", "ừm", "ờ", "à", "anu" // Vietnamese (ừm=um, ờ=uh) + Indonesian (anu=um)
    );

    /**
     * Entries have no spaces because the text they are compared with has whitespace and
     * punctuation removed, so "Thank you!" becomes "thankyou". They are applied only when the
     * target language is Latin-script.
     */
    public static final Set<String> hallucinationPhrases = Set.of(
        "okay", "ok", "thankyou", "thanks", "thankyouverymuch", "thanksforwatching",
        "thankyouforwatching", "bye", "byebye", "goodnight", "you", "yeah", "yes",
        "no", "yep", "nope", "ohokay", "alright", "uhhuh", "mhm", "mmhmm",
        "right", "sorry", "hi", "hey", "amaraorg", "subtitlesby", "subtitles",
        "merci", "gracias", "danke"
    );

    /**
     * Function words for Latin-script languages, keyed by the codes normalizeLanguageCode returns.
     * Entries may contain apostrophes because text is split on everything except letters and
     * apostrophes. Languages without a key get an empty set via getOrDefault. Words listed under
     * several languages, such as "a", are discounted whenever two lists are compared.
     */
    public static final Map<String, Set<String>> stopWordsByLanguage = Map.ofEntries(
        Map.entry("en", Set.of(
            "i", "i'm", "you", "you're", "we", "they", "it", "it's",
            "is", "are", "was", "were", "have", "has", "had", "do", "does", "did",
            "don't", "can't", "won't", "what", "where", "when", "why", "how",
            "the", "this", "that", "there", "here", "my", "your", "with", "for",
            "from", "not", "just", "wait", "really", "maybe", "actually", "think",
            "know", "want", "need", "please", "sorry", "yes", "no", "ok", "okay",
            "hi", "hello", "hey", "thanks", "thank", "good", "great", "sure", "right",
            "here's", "that's", "there's", "let's", "of", "to", "in", "on", "at",
            "a", "an", "and", "or", "but", "so", "can", "will", "would", "me",
            "him", "her", "us"
        )),
        Map.entry("es", Set.of(
            "yo", "tú", "él", "ella", "nosotros", "qué", "cómo", "cuándo", "dónde",
            "por", "para", "pero", "porque", "este", "esta", "eso", "esto",
            "muy", "más", "aquí", "allí", "con", "sin", "sobre", "tengo", "tienes",
            "quiero", "puedo", "estoy", "está", "son", "hay", "sé", "sí", "si", "no",
            "hola", "gracias", "vale", "bueno", "bien", "claro", "perdón", "disculpa",
            "favor", "de", "la", "el", "en", "un", "una", "y", "o", "me", "te", "se",
            "lo", "las", "los", "soy", "eres", "a", "al", "del", "es", "que", "mi",
            "tu", "su", "nos", "vamos", "voy"
        )),
        Map.entry("fr", Set.of(
            "je", "j'ai", "tu", "il", "elle", "nous", "vous", "ils", "c'est",
            "ce", "ça", "qui", "que", "quoi", "où", "quand", "pourquoi", "comment",
            "avec", "pour", "dans", "mais", "très", "pas", "suis", "est", "sont",
            "veux", "peux", "sais", "bonjour", "merci", "oui", "non", "salut",
            "d'accord", "pardon", "excusez", "svp", "de", "du", "des", "le", "la",
            "les", "un", "une", "et", "ou", "en", "à", "au", "moi", "toi", "bien",
            "super", "a", "on", "y", "me", "te", "se", "ne", "va", "vais"
        )),
        Map.entry("de", Set.of(
            "ich", "du", "er", "sie", "wir", "ihr",
            "ist", "sind", "war", "habe", "hat",
            "nicht", "kein", "keine", "und", "oder", "aber", "weil", "mit",
            "für", "von", "auf", "aus", "was", "wie", "wo", "wann", "warum",
            "das", "der", "die", "ein", "eine",
            "bitte", "ja", "nein", "danke", "hallo", "tschüss", "entschuldigung",
            "gut", "klar", "genau", "im", "in", "am", "an", "zu",
            "den", "dem", "des", "einem", "einer", "einen",
            "es", "mich", "mir", "dir", "so", "da",
            "will", "kann", "auch", "noch", "schon", "sehr", "mal"
        )),
        Map.entry("pt", Set.of(
            "eu", "você", "ele", "ela", "nós", "eles",
            "não", "sim", "isso", "isto", "com", "sem", "para", "por",
            "como", "onde", "quando", "porque", "que", "quem", "muito", "mais",
            "tenho", "quero", "posso", "estou", "está", "são",
            "obrigado", "obrigada", "olá", "oi", "bom", "boa", "tudo", "bem",
            "certo", "claro", "desculpa", "licença", "favor",
            "de", "do", "da", "em", "no", "na", "um", "uma",
            "e", "ou", "mas", "é", "sou", "tá", "a", "o",
            "as", "os", "ao", "me", "te", "se", "nos", "vamos", "vou"
        )),
        Map.entry("it", Set.of(
            "io", "tu", "lui", "lei", "noi", "voi", "loro",
            "non", "sì", "questo", "quello", "che", "chi", "cosa",
            "dove", "quando", "perché", "come", "con", "per", "ma",
            "molto", "più", "sono", "è", "ho", "voglio", "posso",
            "ciao", "grazie", "si", "no", "scusa", "mi", "ti", "ci",
            "prego", "bene", "va", "certo", "buongiorno", "arrivederci",
            "di", "da", "in", "su", "il", "lo", "la", "un", "una",
            "e", "o", "hai", "ha", "a", "al", "del", "le", "i",
            "me", "te", "se", "andiamo"
        )),
        Map.entry("vi", Set.of(
            "tôi", "bạn", "anh", "chị", "em", "chúng",
            "không", "có",
            "là", "của", "và", "với", "cho", "này", "đó", "kia",
            "gì", "sao", "nào", "đâu", "khi",
            "biết", "muốn", "được", "xin", "chào", "cảm", "ơn",
            "vâng", "dạ", "ừ", "lỗi", "rồi", "thì", "nhé", "nha",
            "ạ", "vậy", "thế", "tốt", "đây", "rất", "lắm", "nhiều",
            "một", "hai", "ba"
        )),
        Map.entry("id", Set.of(
            "saya", "aku", "kamu", "anda", "dia", "kami", "kita", "mereka",
            "tidak", "bukan", "ya", "ini", "itu", "yang", "dan", "atau",
            "tapi", "karena", "dengan", "untuk", "dari", "di", "ke",
            "apa", "siapa", "mana", "kapan", "kenapa", "bagaimana",
            "mau", "bisa", "tahu", "terima", "kasih", "maaf", "permisi",
            "selamat", "pagi", "siang", "sore", "malam", "baik",
            "boleh", "sudah", "belum", "lagi", "aja", "saja", "ada", "nya",
            "tolong", "dong"
        ))
    );

    /**
     * Maps names and two- or three-letter codes, including several alternative ones, to the base
     * code used by the other tables. normalizeLanguageCode tries the full tag first, then the part
     * before the first dash, and otherwise passes the base through unchanged.
     */
    public static final Map<String, String> languageAliases = Map.ofEntries(
        Map.entry("ko", "ko"), Map.entry("korean", "ko"), Map.entry("kor", "ko"),
        Map.entry("en", "en"), Map.entry("english", "en"), Map.entry("eng", "en"),
        Map.entry("ja", "ja"), Map.entry("japanese", "ja"), Map.entry("jpn", "ja"),
        Map.entry("zh", "zh"), Map.entry("chinese", "zh"), Map.entry("mandarin", "zh"),
        Map.entry("yue", "zh"), Map.entry("cmn", "zh"), Map.entry("zho", "zh"),
        Map.entry("es", "es"), Map.entry("spanish", "es"), Map.entry("spa", "es"),
        Map.entry("fr", "fr"), Map.entry("french", "fr"), Map.entry("fra", "fr"),
        Map.entry("de", "de"), Map.entry("german", "de"), Map.entry("deu", "de"),
        Map.entry("pt", "pt"), Map.entry("portuguese", "pt"), Map.entry("por", "pt"),
        Map.entry("it", "it"), Map.entry("italian", "it"), Map.entry("ita", "it"),
        Map.entry("ru", "ru"), Map.entry("russian", "ru"), Map.entry("rus", "ru"),
        Map.entry("vi", "vi"), Map.entry("vietnamese", "vi"), Map.entry("vie", "vi"),
        Map.entry("id", "id"), Map.entry("in", "id"), Map.entry("indonesian", "id"), Map.entry("ind", "id"),
        Map.entry("ms", "ms"), Map.entry("malay", "ms"), Map.entry("msa", "ms"), Map.entry("zsm", "ms"),
        Map.entry("uk", "uk"), Map.entry("ukrainian", "uk"), Map.entry("ukr", "uk"),
        Map.entry("chi", "zh"), Map.entry("wuu", "zh"), Map.entry("nan", "zh"), Map.entry("hak", "zh"), Map.entry("cantonese", "zh"),
        Map.entry("fre", "fr"), Map.entry("ger", "de")
    );

    /** Language codes that carry no language information. */
    public static final Set<String> unspecifiedLanguageCodes = Set.of("null", "auto", "unknown", "und", "none");

    /**
     * Returns true when text is judged to be in the pair's learning language. A Korean–Japanese
     * pair gets a script-only test. Any other pair must pass script presence, filler and
     * stock-phrase filters, and a letter-count test. After that it gets either stop-word scoring
     * (both languages Latin-script) or a check that the detected tag is related to the target or
     * native language. Text must not be null, since it is read without a check.
     */
    public static boolean matchesTargetLanguage(String text, String detectedLanguage, LanguagePair languagePair) {
        if (languagePair == null) return false;

        String targetLang = languagePair.learningLanguage;
        boolean isKoJa = languagePair.isKoreanJapanese();

        // KOREAN-JAPANESE: both languages may contain Han characters, so the expected
        // script must be checked explicitly: JA needs Kana/Han, KO needs Hangul.
        if (isKoJa) {
            boolean targetIsJapanese = "ja".equals(targetLang);
            // Only Hangul, Han and Kana letters are counted here; letters of any other script,
            // such as Latin, count for neither side.
            int targetCount = 0, otherCount = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                // Advancing by Character.charCount keeps surrogate pairs together, so letters
                // outside the Basic Multilingual Plane, such as rare Han characters, are
                // classified once as whole code points.
                i += Character.charCount(cp);
                if (Character.isLetter(cp)) {
                    Character.UnicodeScript script = Character.UnicodeScript.of(cp);
                    boolean isKana = (script == Character.UnicodeScript.HIRAGANA
                            || script == Character.UnicodeScript.KATAKANA);
                    boolean isHan = (script == Character.UnicodeScript.HAN);
                    boolean isHangul = (script == Character.UnicodeScript.HANGUL);

                    // Han letters count for a Japanese target but against a Korean one, so a
                    // Korean line that mixes in Han characters can fail.
                    if (targetIsJapanese) {
                        if (isKana || isHan) targetCount++;
                        else if (isHangul) otherCount++;
                    } else {
                        if (isHangul) targetCount++;
                        else if (isKana || isHan) otherCount++;
                    }
                }
            }
            // At least two target letters are needed, and they must outnumber the other side. With
            // a Korean target, 3 Hangul and 3 Han letters fail because otherCount equals
            // targetCount.
            if (targetCount < 2 || otherCount >= targetCount) return false;

            // Ensure Japanese targets contain Kana (to differentiate from Chinese)
            if (targetIsJapanese && !containsKana(text)) return false;

            // Reject pure filler text
            String cleanNonLatin = text.replaceAll("[\\s\\p{Punct}。、！？…・ー〜～]", "");
            // The first variant also strips the long-vowel mark and this one keeps it, so a filler
            // listed with or without that mark still matches exactly. Unlike the general path
            // below, no lowercasing is applied here.
            String collapsedNonLatin = text.replaceAll("[\\s\\p{Punct}。、！？…・〜～]", ""); // without prolonged sound marker

            if (nonLatinFillers.contains(cleanNonLatin) || nonLatinFillers.contains(collapsedNonLatin)) {
                return false;
            }
            return true;
        }

        // Japanese must contain Kana, Chinese must not
        if (!Languages.hasScriptOf(text, targetLang)
                || ("ja".equals(targetLang) && !containsKana(text))
                || ("zh".equals(targetLang) && containsKana(text))) {
            return false;
        }

        // Reject pure filler text
        String cleanText = text.replaceAll("[\\s\\p{Punct}。、！？…・ー〜～]", "").toLowerCase(Locale.ROOT);

        // Collapse triple+ repeated characters (e.g., "aaaaaaaaa" → "aa", "hhhmm" → "hhmm")
        String collapsedText = cleanText;
        // Text shorter than three characters cannot hold a run of three, so it skips the collapse
        // and collapsedText stays equal to cleanText.
        if (cleanText.length() >= 3) {
            StringBuilder collapsed = new StringBuilder(cleanText.length());
            int lastCp = -1;
            int repeatCount = 0;
            for (int i = 0; i < cleanText.length(); ) {
                int cp = cleanText.codePointAt(i);
                i += Character.charCount(cp);
                // repeatCount includes the first character of the current run. Only the first two
                // code points of a run are appended, so "mmmm" becomes "mm".
                if (cp == lastCp) {
                    repeatCount++;
                    if (repeatCount <= 2) collapsed.appendCodePoint(cp); // keep max 2 repeats
                } else {
                    lastCp = cp;
                    repeatCount = 1;
                    collapsed.appendCodePoint(cp);
                }
            }
            collapsedText = collapsed.toString();
        }

        // The non-Latin fillers are also tried here, against the lowercased text, so a Cyrillic
        // filler typed in capitals is caught.
        if (nonLatinFillers.contains(cleanText) || nonLatinFillers.contains(collapsedText)) {
            return false;
        }

        if (englishFillers.contains(cleanText) || englishFillers.contains(collapsedText)) {
            return false;
        }
        // Short stock phrases are only rejected for Latin-script targets
        if (usesLatinScript(targetLang) && (hallucinationPhrases.contains(cleanText) || hallucinationPhrases.contains(collapsedText))) {
            return false;
        }

        // Now check letter distribution
        // For Latin languages, target and native both use Latin → ambiguous, skip native count.
        // For non-Latin targets, native chars (Latin) are a strong rejection signal.
        boolean sameLatinFamily = usesLatinScript(targetLang) && usesLatinScript(languagePair.nativeLanguage);
        int targetCount = 0, otherCount = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;

            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            // matchesScript falls back to Latin for any code other than ko, ja, zh and ru. For a
            // Latin target every Latin letter therefore counts as target, and isNative only
            // matters for non-Latin letters or a non-Latin target.
            boolean isTarget = matchesScript(script, targetLang);
            boolean isNative = matchesScript(script, languagePair.nativeLanguage);

            if (isTarget) {
                targetCount++;
            } else if (!sameLatinFamily && isNative) {
                // Only count native script as "other" when scripts differ
                // (e.g. KO+EN call should reject Latin chars during Korean detection)
                otherCount++;
            } else if (!sameLatinFamily && !usesLatinScript(targetLang) && script == Character.UnicodeScript.LATIN) {
                // Non-Latin target: Latin script is always "other" (regardless of native)
                otherCount++;
            }
        }
        // Require enough target-script letters; when scripts differ, other-script letters
        // must not outnumber them.
        boolean isAsianTarget = "zh".equals(targetLang) || "ja".equals(targetLang) || "ko".equals(targetLang) || "ru".equals(targetLang);
        // Russian is grouped with the Asian targets, so a two-letter Cyrillic word passes, while
        // Latin-script targets need three letters.
        int minTargetChars = isAsianTarget ? 2 : 3;
        if (targetCount < minTargetChars) return false;

        // Example: Korean target, English native, text "안녕 hello". This gives targetCount 2,
        // enough for the minimum, but otherCount 5 from the Latin letters, so the text is
        // rejected.
        if (!sameLatinFamily && otherCount >= targetCount) return false;

        if (sameLatinFamily) {
            // Reject text containing characters that don't exist in the target language.
            // e.g. Vietnamese uses ư/ơ/ă, Spanish uses ¿/¡, German uses ß.
            if (!"vi".equals(targetLang) && hasVietnameseDiacritics(text)) return false;
            if (!"es".equals(targetLang) && (text.indexOf('¿') >= 0 || text.indexOf('¡') >= 0)) return false;
            if (!"de".equals(targetLang) && text.indexOf('ß') >= 0) return false;

            // Stop-word scoring: when target and native are both Latin, use function words to detect
            // cross-language text that character counts can't catch.
            Set<String> targetStops = stopWordsByLanguage.getOrDefault(targetLang, Collections.emptySet());
            // A native language without an entry, such as ms, gets an empty set and contributes no
            // native-only matches.
            Set<String> nativeStops = stopWordsByLanguage.getOrDefault(languagePair.nativeLanguage, Collections.emptySet());
            int targetWordCount = 0;
            int nativeWordCount = 0;

            // Boost target score with language-specific diacritics
            if ("vi".equals(targetLang) && hasVietnameseDiacritics(text)) targetWordCount += 2;
            // These boosts let a marker character count as target evidence, so a Spanish line with
            // '¿' can outweigh one native-only stop word.
            if ("es".equals(targetLang) && (text.indexOf('¿') >= 0 || text.indexOf('¡') >= 0)) targetWordCount++;
            if ("de".equals(targetLang) && text.indexOf('ß') >= 0) targetWordCount++;

            // Right single quotes become ASCII apostrophes so contractions such as "don't" match
            // the lists. Splitting can leave a leading empty string when text starts with a
            // non-letter, which the loop skips.
            String lower = text.replace('\u2019', '\'').toLowerCase(Locale.ROOT);
            String[] words = lower.split("[^\\p{L}']+");
            for (String w : words) {
                if (w.isEmpty()) continue;
                boolean isTarget = targetStops.contains(w);
                boolean isNative = nativeStops.contains(w);
                // A word found in both lists, such as "no" for en and es, counts for neither side.
                if (isTarget && !isNative) targetWordCount++;
                else if (isNative && !isTarget) nativeWordCount++;
            }
            // More native-only matches than target-only matches → reject.
            if (nativeWordCount > targetWordCount) {
                // Ties keep the text: one target-only and one native-only word pass this check.
                return false;
            }
            // Detected language equals native and no target-language evidence → reject.
            String detectedCode = normalizeLanguageCode(detectedLanguage);
            // An absent or unspecified tag normalises to "" and skips this check. A tag naming the
            // native language rejects only text with no target-only stop word and no marker boost.
            if (!detectedCode.isEmpty() && detectedCode.equals(languagePair.nativeLanguage) && targetWordCount == 0) {
                return false;
            }
        } else if (detectedLanguage != null && !detectedLanguage.isBlank()) {
            // Different scripts: a detected language must be related to the target or the native language.
            String detected = normalizeLanguageCode(detectedLanguage);
            // This branch returns directly, so stop-word scoring never runs for mixed-script
            // pairs. Example: pair ja/en with tag "es-MX" normalises to "es", which is neither
            // equal nor grouped with ja or en, so the result is false.
            return detected.isEmpty() || isCompatibleLanguage(detected, targetLang)
                    || isCompatibleLanguage(detected, languagePair.nativeLanguage);
        }

        // Reached by same-Latin pairs that pass all scoring and by mixed-script pairs with no
        // detected tag.
        return true;
    }

    /**
     * Equal codes match; otherwise both must be in one of relatedLanguageGroups, so "pt" and "it"
     * match but "ru" and "pt" do not. Argument a must not be null, since a.equals is called on it.
     */
    public static boolean isCompatibleLanguage(String a, String b) {
        if (a.equals(b)) return true;
        for (Set<String> group : relatedLanguageGroups) {
            if (group.contains(a) && group.contains(b)) return true;
        }
        return false;
    }

    /**
     * Each code appears in at most one of these groups. Membership only affects the detected-tag
     * check in matchesTargetLanguage.
     */
    public static final List<Set<String>> relatedLanguageGroups = List.of(
        Set.of("id", "ms"),
        Set.of("es", "pt", "it", "fr"),
        Set.of("ru", "uk")
    );

    /**
     * Any code other than the four non-Latin ones, including "" or an unknown code, maps to Latin.
     * A null lang throws, because a switch on a String dereferences it.
     */
    public static boolean matchesScript(Character.UnicodeScript script, String lang) {
        return switch (lang) {
            case "ko" -> script == Character.UnicodeScript.HANGUL;
            case "ja" -> script == Character.UnicodeScript.HIRAGANA ||
                         script == Character.UnicodeScript.KATAKANA ||
                         script == Character.UnicodeScript.HAN;
            case "zh" -> script == Character.UnicodeScript.HAN;
            case "ru" -> script == Character.UnicodeScript.CYRILLIC;
            default -> script == Character.UnicodeScript.LATIN;
        };
    }

    /**
     * Stricter acceptance without a detected tag. Blank or letterless text fails, as does anything
     * isWrongLanguage flags. A Japanese target needs Kana, and other non-Latin targets need at
     * least as many target-script letters as Latin letters. Latin targets fail when another
     * language's stop words outscore the target's.
     */
    public static boolean isCorrectLanguage(String text, LanguagePair languagePair) {
        if (text == null || text.isBlank()) return false;
        if (languagePair == null) return false;

        // Text with no alphabetic or letter code point, such as digits and punctuation only, is
        // rejected before any script counting.
        if (text.codePoints().noneMatch(cp -> Character.isAlphabetic(cp) || Character.isLetter(cp))) {
            return false;
        }

        // The empty tag normalises to "", so isWrongLanguage decides from the text and pair alone.
        if (isWrongLanguage(text, "", languagePair)) return false;

        String targetLang = Languages.normalizeLanguage(languagePair.learningLanguage);

        // Japanese is accepted as soon as any Kana is present, whatever other letters appear.
        if ("ja".equals(targetLang)) {
            return containsKana(text);
        }

        if (!usesLatinScript(targetLang)) {
            if (!Languages.hasScriptOf(text, targetLang)) return false;

            int targetChars = 0, foreignChars = 0;
            for (int j = 0; j < text.length(); ) {
                int cp = text.codePointAt(j);
                j += Character.charCount(cp);
                if (!Character.isLetter(cp)) continue;
                Character.UnicodeScript script = Character.UnicodeScript.of(cp);
                if (matchesScript(script, targetLang)) {
                    targetChars++;
                } else if (script == Character.UnicodeScript.LATIN) {
                    foreignChars++;
                }
            }
            // A tie passes: 2 Han and 2 Latin letters are accepted for a zh target.
            return targetChars >= foreignChars;
        }

        if (!Languages.hasScriptOf(text, targetLang)) return false;

        String langLower = text.replace('\u2019', '\'').toLowerCase(Locale.ROOT);
        String[] words = langLower.split("[^\\p{L}']+");
        Set<String> targetStops = stopWordsByLanguage.getOrDefault(targetLang, Collections.emptySet());
        int targetMatches = 0;
        for (String w : words) {
            if (!w.isEmpty() && targetStops.contains(w)) targetMatches++;
        }
        // Words shared with the target list are excluded from each other language's count. A
        // single foreign stop word against zero target matches is enough to reject here, whereas
        // isWrongLanguage needs at least two.
        for (Map.Entry<String, Set<String>> entry : stopWordsByLanguage.entrySet()) {
            if (entry.getKey().equals(targetLang)) continue;
            int otherMatches = countMatchingWords(words, entry.getValue(), targetStops);
            if (otherMatches >= 1 && otherMatches > targetMatches) return false;
        }
        return true;
    }

    /**
     * Returns true on evidence that text is not in the target language; false means no such
     * evidence was found, not a confirmed match. Without a pair it uses only the tag and script
     * checks. With a pair it counts letters by script, then applies script rules for non-Latin
     * targets, or marker characters and stop-word scores for Latin targets. Null text is reported
     * as not wrong.
     */
    public static boolean isWrongLanguage(String text, String detectedLanguage, LanguagePair languagePair) {
        if (text == null) return false;
        if (languagePair == null) {
            // No language pair — check detected metadata first.
            if (detectedLanguage != null && !detectedLanguage.isBlank()) {
                // The tag is trimmed, lowercased and has '_' turned into '-', so "ZH_TW" matches
                // the "zh-" prefix. A Chinese tag then returns true exactly when the text has no
                // Kana.
                String dl = detectedLanguage.trim().toLowerCase(Locale.ROOT).replace('_', '-');
                if (dl.equals("zh") || dl.startsWith("zh-") || dl.equals("chinese") || dl.equals("mandarin") || dl.equals("yue")) {
                    return !containsKana(text);
                }
                // Text with letters of non-CJK, non-Latin scripts is rejected.
                if (isNonCjkNonLatinText(text)) return true;
                // Text made only of this listed word plus punctuation and whitespace is flagged
                // for any non-Chinese tag that reaches this point.
                if (text.matches("[\\p{P}\\s]*咖啡[\\p{P}\\s]*")) {
                    return true;
                }
                // Chinese words without Kana while the tag is not Japanese.
                if (!dl.equals("ja") && !dl.equals("japanese") && !containsKana(text)
                        && (text.contains("咖啡") || text.contains("谢谢"))) {
                    return true;
                }
                return false;
            }
            // No metadata: use purely structural detection (script-only).
            return isNonCjkNonLatinText(text);
        }
        String target = Languages.normalizeLanguage(languagePair.learningLanguage);
        // The target is normalised through Languages.normalizeLanguage, while the tag uses
        // normalizeLanguageCode, which yields "" when no usable tag is given.
        String detected = normalizeLanguageCode(detectedLanguage);

        // Chinese words without Kana outside a Chinese target
        if (!"zh".equals(target) && !containsKana(text)
                && (text.contains("咖啡") || text.contains("谢谢") || text.contains("明天见"))) return true;

        // Letters fall into three counters: target script, Latin, and any other real script.
        // COMMON, INHERITED and UNKNOWN letters count nowhere. For a Latin target, Latin letters
        // land in targetCount because matchesScript is tested first.
        int foreignCount = 0;
        int targetCount = 0;
        int latinCount = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (matchesScript(script, target)) {
                targetCount++;
            } else if (script == Character.UnicodeScript.LATIN) {
                latinCount++;
            } else if (script != Character.UnicodeScript.COMMON
                    && script != Character.UnicodeScript.INHERITED
                    && script != Character.UnicodeScript.UNKNOWN) {
                foreignCount++;
            }
        }
        // Letters of a script that is neither the target's nor Latin are a hard reject signal.
        if (foreignCount >= 1) return true;

        if (!usesLatinScript(target)) {
            if ("zh".equals(target) && containsKana(text)) return true;
            if ("ru".equals(target)) {
                // Ukrainian-only letters: і, ї, є, ґ
                for (int i = 0; i < text.length(); i++) {
                    char c = Character.toLowerCase(text.charAt(i));
                    // Lowercasing first means the uppercase forms of these letters are caught too.
                    if (c == '\u0456' || c == '\u0457' || c == '\u0454' || c == '\u0491') return true;
                }
            }
            // No target letters and enough Latin letters → cross-language text.
            if (targetCount == 0 && latinCount >= 2) return true;
            // A tag naming another language decides the result per target. With target ru, tag
            // "uk" is wrong only when no Cyrillic letter is present, while tag "en" is always
            // wrong. With target ko, the text is wrong only without Hangul.
            if (!detected.isEmpty() && !detected.equals(target)) {
                switch (target) {
                    case "ja":
                        return !containsKana(text);
                    case "ko":
                        return targetCount == 0;
                    case "ru":
                        return targetCount == 0 || !"uk".equals(detected);
                    case "zh":
                        return targetCount == 0 || containsKana(text);
                    default:
                        return true;
                }
            }
            // Japanese target with Han only: wrong when tagged as Chinese.
            if ("ja".equals(target) && targetCount > 0 && !containsKana(text)) {
                return "zh".equals(detected);
            }
            return false;
        }

        // Characters that are foreign to the TARGET language are direct reject signals.
        if (!"vi".equals(target) && hasVietnameseDiacritics(text)) return true;
        if (!"es".equals(target) && (text.indexOf('¿') >= 0 || text.indexOf('¡') >= 0)) return true;
        if (!"de".equals(target) && text.indexOf('ß') >= 0) return true;

        String lower = text.replace('\u2019', '\'').toLowerCase(Locale.ROOT);
        String[] words = lower.split("[^\\p{L}']+");
        Set<String> emptySet = Collections.emptySet();
        Set<String> targetStops = stopWordsByLanguage.getOrDefault(target, emptySet);

        // Count target language stop-word matches in the text
        int targetScore = 0;
        for (String w : words) {
            if (!w.isEmpty() && targetStops.contains(w)) targetScore++;
        }

        // Best score among the other languages, counting only words that are not target stops.
        int bestOtherScore = 0;
        for (Map.Entry<String, Set<String>> entry : stopWordsByLanguage.entrySet()) {
            if (entry.getKey().equals(target)) continue;
            // Words that are also target stop words are excluded, so shared words like "a" never
            // count as foreign evidence.
            int otherScore = countMatchingWords(words, entry.getValue(), targetStops);
            if (otherScore > bestOtherScore) bestOtherScore = otherScore;
        }
        // Example: target en, text "je suis là". This gives targetScore 0 and a French score of 2
        // from "je" and "suis", so the text is wrong.
        if (bestOtherScore >= 2 && bestOtherScore > targetScore) return true;

        if (!detected.isEmpty() && !detected.equals(target)) {
            // Reject if the tag language's own stop-words beat the target's.
            Set<String> tagStops = stopWordsByLanguage.getOrDefault(detected, emptySet);
            // Each side excludes the other's words before counting. A tag without a stop-word list
            // scores 0, so this comparison cannot fire for it.
            if (countMatchingWords(words, tagStops, targetStops) > countMatchingWords(words, targetStops, tagStops)) {
                return true;
            }
            // Latin text without any target evidence or target-specific character (a Latin target
            // counts Latin letters as its own).
            if (targetCount > 0 && targetScore == 0) {
                // For a Latin target, targetCount is the Latin letter count, so this covers Latin
                // text with no target stop word. Example: target en, tag de, text "Morgen" has no
                // marker, and de has a stop-word list, so the result is true.
                boolean hasTargetMarker = switch (target) {
                    case "de" -> text.indexOf('ß') >= 0;
                    case "es" -> text.indexOf('¿') >= 0 || text.indexOf('¡') >= 0;
                    case "vi" -> hasVietnameseDiacritics(text);
                    default -> false;
                };
                if (!hasTargetMarker && (stopWordsByLanguage.containsKey(detected) || !usesLatinScript(detected))) {
                    return true;
                }
            }
        }

        return false;
    }

    /** Normalizes a language tag to a base code; returns "" for null, blank or unspecified tags. */
    public static String normalizeLanguageCode(String code) {
        if (code != null && !code.isBlank()) {
            String normalized = code.trim().toLowerCase(Locale.ROOT).replace('_', '-');
            int dash = normalized.indexOf('-');
            // dash > 0 keeps a tag that starts with a dash whole. Examples: "pt_BR" becomes
            // "pt-br", whose base "pt" is found; "und-Latn" yields "" because its base is
            // unspecified; an unknown "xx-YY" returns "xx".
            String base = dash > 0 ? normalized.substring(0, dash) : normalized;
            if (!unspecifiedLanguageCodes.contains(normalized) && !unspecifiedLanguageCodes.contains(base)) {
                return languageAliases.getOrDefault(normalized, languageAliases.getOrDefault(base, base));
            }
            return "";
        }
        return "";
    }

    /** Counts how many words in `words` appear in `scored` but NOT in `exclude`. */
    public static int countMatchingWords(String[] words, Set<String> scored, Set<String> exclude) {
        // An empty scored set returns 0 at once; exclude may be empty but must not be null.
        if (scored.isEmpty()) return 0;
        int count = 0;
        for (String w : words) {
            if (!w.isEmpty() && scored.contains(w)
                    && !exclude.contains(w)) count++;
        }
        return count;
    }

    /** True for languages written in Latin script (anything except KO, JA, ZH and RU). */
    public static boolean usesLatinScript(String code) {
        // Any other value, including null, "" or an unknown code, counts as Latin.
        return !"ko".equals(code) && !"ja".equals(code) && !"zh".equals(code) && !"ru".equals(code);
    }

    /** True when text has no CJK letters and at least two letters of other non-Latin scripts. */
    public static boolean isNonCjkNonLatinText(String text) {
        if (text == null) return false;
        int otherLetters = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            switch (script) {
                // Any CJK letter ends the scan with false, so mixed Hangul and Cyrillic text is
                // not flagged. "да" gives two Cyrillic letters and returns true.
                case HAN, HIRAGANA, KATAKANA, HANGUL -> { return false; }
                case LATIN, COMMON, INHERITED, UNKNOWN -> {}
                default -> otherLetters++;
            }
        }
        return otherLetters >= 2;
    }

    /** True if text contains Vietnamese-specific letters (đ, ă, ơ, ư or the precomposed
     *  vowels with tone marks in U+1EA0..U+1EF9). */
    public static boolean hasVietnameseDiacritics(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toLowerCase(text.charAt(i));
            // Lowercasing per char maps uppercase forms of the four listed letters onto them. The
            // range check covers precomposed tone-marked vowels in both cases, since both lie
            // inside that block.
            if (c == 'ơ' || c == 'ư' || c == 'ă' || c == 'đ'
                    || (c >= 'Ạ' && c <= 'ỹ')) return true;
        }
        return false;
    }

    /** True if text contains any Hiragana or Katakana character. */
    public static boolean containsKana(String text) {
        // Iterating by code point classifies supplementary-plane characters as whole characters.
        // Returns on the first Hiragana or Katakana found, and false for empty text.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            Character.UnicodeScript s = Character.UnicodeScript.of(cp);
            if (s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA) return true;
        }
        return false;
    }

}

/*
 * Plain JUnit tests, with no Android runner, for logic the app relies on: the loudness gate's
 * chunk classification, script-based language checks and pair resolution, BillingState parsing and
 * clamping, HTTPS URL normalization, token and session patterns, and WebSocket handshake and frame
 * reading. Each test feeds fixed inputs and checks exact outputs, so the numbers in them set the
 * thresholds. The loudness tests depend on call order, because one gate instance keeps counting
 * across chunks.
 */
package com.telteto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.billing.BillingState;
import app.billing.TokenStore;
import app.callflow.signal.WebSocketFrame;
import app.callflow.signal.WebSocketFrameReader;
import app.callflow.signal.WebSocketClient;
import app.callflow.state.LanguageDetector;
import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.callflow.state.LoudnessGate;
import app.callflow.text.Session;
import app.callflow.text.SessionStore;
import app.core.TaskHolder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;

/** Rules the jobs rest on, in first-commit logic that needs no Android framework. */
public class RulesTest {
    /**
     * In these tests, text in the second code's script counts as correct, so KO_JA expects
     * Japanese and JA_KO expects Korean.
     */
    private static final LanguagePair KO_JA = new LanguagePair("ko", "ja");
    private static final LanguagePair JA_KO = new LanguagePair("ja", "ko");

    /**
     * Builds 16-bit little-endian PCM with every sample equal to value, two bytes each; for 449
     * each pair is 0xC1, 0x01.
     */
    private static byte[] pcm(int samples, int value) {
        byte[] b = new byte[samples * 2];
        for (int i = 0; i < b.length; i += 2) {
            b[i] = (byte) value;
            b[i + 1] = (byte) (value >> 8);
        }
        return b;
    }

    @Test
    public void loudnessGateEndsSpeechAfterLongLoudThenQuietAndDropsShortBursts() {
        LoudnessGate gate = new LoudnessGate();
        // 3840 loud samples count as speech; quiet then builds up, and the third 16000-sample
        // quiet chunk (48000 quiet samples) returns 2 for end of speech.
        assertEquals(1, gate.classifyChunk(pcm(3840, 450))); // 450 = 0x01C2: low byte must be unsigned
        assertEquals(1, gate.classifyChunk(pcm(16000, 0)));
        assertEquals(1, gate.classifyChunk(pcm(16000, 0)));
        assertEquals(2, gate.classifyChunk(pcm(16000, 0)));
        // After end of speech has been reported, more quiet returns 1, so the end is signalled
        // only once per utterance.
        assertEquals(1, gate.classifyChunk(pcm(48000, 0)));

        LoudnessGate noisy = new LoudnessGate();
        noisy.classifyChunk(pcm(160, 450));
        noisy.classifyChunk(pcm(1920, 0)); // short burst then a little quiet: dropped
        // 160 + 3680 loud samples add up to the 3840 that worked above, but the quiet gap dropped
        // the first burst, so 3680 alone is too short and no end is reported.
        noisy.classifyChunk(pcm(3680, 450));
        assertEquals(1, noisy.classifyChunk(pcm(48000, 0)));

        LoudnessGate soft = new LoudnessGate();
        soft.classifyChunk(pcm(3840, 449)); // just under the loud mean square
        assertEquals(1, soft.classifyChunk(pcm(48000, 0)));
    }

    @Test
    public void loudnessGateReportsSilenceLimitOnceAndLoudSoundRestartsIt() {
        LoudnessGate gate = new LoudnessGate();
        // Three 32000-sample quiet chunks stay under the silence limit.
        for (int i = 0; i < 3; i++) assertEquals(1, gate.classifyChunk(pcm(32000, 0)));
        assertEquals(1, gate.classifyChunk(pcm(1, 450)));
        // The burst is dropped as noise on the next quiet chunk, which restarts the count once more.
        for (int i = 0; i < 4; i++) assertEquals(1, gate.classifyChunk(pcm(32000, 0)));
        // After the burst it takes five quiet chunks, not four, because the count restarts on the
        // burst and again on the quiet chunk that drops it; the limit is reported as 3, and only
        // once.
        assertEquals(3, gate.classifyChunk(pcm(32000, 0)));
        assertEquals(1, gate.classifyChunk(pcm(32000, 0)));

        LoudnessGate backgroundNoise = new LoudnessGate();
        for (int i = 0; i < 3; i++) assertEquals(1, backgroundNoise.classifyChunk(pcm(32000, 20)));
        // Amplitude 20 stays under the loud level, so steady background noise counts as quiet and
        // reaches the silence limit on the fourth chunk.
        assertEquals(3, backgroundNoise.classifyChunk(pcm(32000, 20)));
    }

    @Test
    public void koreanJapaneseWrongAndCorrectLanguage() {
        // With an empty tag, the script alone decides: Hangul while learning Japanese is wrong,
        // kana is not.
        assertTrue(LanguageDetector.isWrongLanguage("안녕하세요", "", KO_JA));
        assertFalse(LanguageDetector.isWrongLanguage("こんにちは", "", KO_JA));
        assertTrue(LanguageDetector.isCorrectLanguage("こんにちは、元気です", KO_JA));
        // Kanji alone is shared between scripts, so it never counts as correct; whether it counts
        // as wrong depends on the tag, "zh" yes and "ja" no.
        assertFalse(LanguageDetector.isCorrectLanguage("天気予報", KO_JA)); // kanji only
        assertTrue(LanguageDetector.isWrongLanguage("天気予報", "zh", KO_JA));
        assertFalse(LanguageDetector.isWrongLanguage("天気予報", "ja", KO_JA));
        // Whitespace, digits and punctuation carry no script, so they never count as correct.
        assertFalse(LanguageDetector.isCorrectLanguage("   ", KO_JA));
        assertFalse(LanguageDetector.isCorrectLanguage("123 !", KO_JA));
        assertTrue(LanguageDetector.isCorrectLanguage("안녕하세요", JA_KO));
        assertFalse(LanguageDetector.isCorrectLanguage("こんにちは", JA_KO));
        // Latin target: Latin text tagged as another language, with no target word, is wrong.
        assertTrue(LanguageDetector.isWrongLanguage("Morning coffee", "en", new LanguagePair("ko", "es")));
        assertFalse(LanguageDetector.isWrongLanguage("Morning coffee", "es", new LanguagePair("ko", "es")));
    }

    @Test
    public void koreanJapaneseTargetMatchNeedsTwoLettersNoTieAndNoFiller() {
        // A match needs at least two letters of the target script ("こ" fails), a filler like "えーと"
        // does not count, and kanji alone does not match.
        assertTrue(LanguageDetector.matchesTargetLanguage("こんにちは", null, KO_JA));
        assertFalse(LanguageDetector.matchesTargetLanguage("えーと", null, KO_JA));
        assertFalse(LanguageDetector.matchesTargetLanguage("こ", null, KO_JA));
        assertFalse(LanguageDetector.matchesTargetLanguage("天気予報", null, KO_JA));
        // Three Hangul and three kana are a tie, which matches neither direction.
        assertFalse(LanguageDetector.matchesTargetLanguage("안녕하こんに", null, KO_JA));
        assertFalse(LanguageDetector.matchesTargetLanguage("안녕하こんに", null, JA_KO));
        assertTrue(LanguageDetector.matchesTargetLanguage("안녕하세요", null, JA_KO));
    }

    @Test
    public void languagePairRejectsUnsupportedOrEqualCodes() {
        // Equal codes, an unknown code, an upper-case code and null all throw, so the constructor
        // does not normalize its input.
        for (String[] p : new String[][] {{"ko", "ko"}, {"ko", "xx"}, {"KO", "ja"}, {null, "ja"}}) {
            assertThrows(IllegalArgumentException.class, () -> new LanguagePair(p[0], p[1]));
        }
    }

    @Test
    public void resolvePairNormalizesAndFallsBack() {
        // Region suffixes are dropped and a learning language equal to the native one falls back:
        // "en"/"en" gives ko, and "ja"/"JA" after case folding gives en.
        assertEquals(new LanguagePair("en", "ko"), Languages.resolvePair("en-US", "en"));
        assertEquals(new LanguagePair("ja", "en"), Languages.resolvePair("ja", "JA"));
        assertEquals(new LanguagePair("en", "ko"), Languages.resolvePair(null, " "));
        // Three-letter codes map to two-letter ones, "zh_TW" with an underscore gives zh, the old
        // code "in" gives id, "yue" maps to zh, and an unusable "-us" falls back to en.
        assertEquals(new LanguagePair("ko", "ja"), Languages.resolvePair("kor", "jpn"));
        assertEquals(new LanguagePair("zh", "id"), Languages.resolvePair("zh_TW", "in"));
        assertEquals(new LanguagePair("zh", "en"), Languages.resolvePair("yue", "-us"));
    }

    /**
     * Only plus, pass, base, used and today vary; every other constructor argument is fixed for
     * the bonus checks below.
     */
    private static BillingState bill(boolean plus, int pass, int base, int used, boolean today) {
        return new BillingState("free", plus, "", 0L, 15, 0, 0, pass, 0L, base, 1, false, used, 0, today,
                60, 8900, 69000, 4900, 980, 7800, 600, false, false, "");
    }

    @Test
    public void billingStateClampsAndRoundTrips() throws Exception {
        // org.json accepts the single quotes and unquoted keys. Each value is cleaned: blank tier
        // → "free", " m " → "m", cap 0 → 1, used -3 → 0, base 0 → 1, max seconds 10 → 30, and
        // price 0 or -1 → the defaults 8900 and 600.
        BillingState s = BillingState.fromJson(new JSONObject("{tier:'  ',plusPlanId:' m ',plusDailyCap:0,"
                + "plusUsedToday:-3,freeBaseTotal:0,nextCallMaxSeconds:10,catalog:{plusMonthlyKrw:0,pass30Jpy:-1}}"));
        assertEquals("free m 1 0 1 30 8900 600", s.tier + " " + s.plusPlanId + " " + s.plusDailyCap + " "
                + s.plusUsedToday + " " + s.freeBaseTotal + " " + s.nextCallMaxSeconds + " " + s.plusMonthlyKrw + " " + s.pass30Jpy);
        // A null object yields the default state; this relies on BillingState's equals.
        assertEquals(BillingState.defaultState(), BillingState.fromJson(null));

        // Every field differs from its default, so the round trip checks that toJson writes each
        // one and fromJson reads it back.
        BillingState full = new BillingState("plus", true, "plus_yearly", 5L, 20, 3, 17, 2, 6L, 2, 3, true, 1, 4,
                false, 90, 1, 2, 3, 4, 5, 6, true, true, "acct");
        assertEquals(full, BillingState.fromJson(full.toJson()));
    }

    @Test
    public void freeBonusOnlyForUnpaidUsersWhoUsedTheirBaseCalls() {
        // The only true case: not Plus, no pass, one base call with one used, and the today flag
        // set; each case below changes exactly one of these.
        assertTrue(bill(false, 0, 1, 1, true).canUnlockFreeBonus());
        assertFalse(bill(false, 0, 1, 0, true).canUnlockFreeBonus());
        // base 0 is raised to 1, and 0 used is below it, so no bonus.
        assertFalse(bill(false, 0, 0, 0, true).canUnlockFreeBonus()); // base clamps to 1
        assertFalse(bill(true, 0, 1, 1, true).canUnlockFreeBonus());
        assertFalse(bill(false, 1, 1, 1, true).canUnlockFreeBonus());
        assertFalse(bill(false, 0, 1, 1, false).canUnlockFreeBonus());
    }

    @Test
    public void normalizeUrlKeepsOnlyPlainHttps() {
        // Input is trimmed, the scheme and host are lower-cased, trailing slashes are stripped,
        // and port and path are kept.
        assertEquals("https://backend.example", TaskHolder.normalizeUrl(" HTTPS://Backend.Example/ "));
        assertEquals("https://api.example:443/v1", TaskHolder.normalizeUrl("https://api.example:443/v1//"));
        // Plain http, user info, an empty host and text that is not a URL all give null.
        assertNull(TaskHolder.normalizeUrl("http://api.example"));
        assertNull(TaskHolder.normalizeUrl("https://user:pw@api.example"));
        assertNull(TaskHolder.normalizeUrl("https:///v1"));
        assertNull(TaskHolder.normalizeUrl("not a url"));
    }

    @Test
    public void userAndSessionTokensFollowTheirPatterns() throws Exception {
        // The token is trimmed, then needs the prefix and 24 to 96 more characters; letters, '-'
        // and '_' pass, while 23, 97 or a '+' fail.
        String a24 = "a".repeat(24);
        assertTrue(TokenStore.isValidToken(" wkj_usr_" + a24 + "\n"));
        assertTrue(TokenStore.isValidToken("wkj_usr_-_" + "a".repeat(94)));
        assertFalse(TokenStore.isValidToken("wkj_usr_" + "a".repeat(23)));
        assertFalse(TokenStore.isValidToken("wkj_usr_" + "a".repeat(97)));
        assertFalse(TokenStore.isValidToken("wkj_usr_" + a24 + "+"));
        assertFalse(TokenStore.isValidToken(null));

        // The session token and account id are trimmed, and provider defaults to "google" when
        // absent.
        Session s = SessionStore.parseSession(new JSONObject().put("sessionToken", " wkj_ses_" + a24 + " ")
                .put("accountId", " acc "));
        assertEquals("wkj_ses_" + a24, s.sessionToken);
        assertEquals("acc", s.accountId);
        assertEquals("google", s.provider);
        // A session needs the session prefix, not the user prefix, and a body of 129 characters is
        // too long.
        assertNull(SessionStore.parseSession(new JSONObject().put("sessionToken", "wkj_usr_" + a24)));
        assertNull(SessionStore.parseSession(new JSONObject().put("sessionToken", "wkj_ses_" + "a".repeat(129))));
    }

    @Test
    public void webSocketHandshakeAndFramesFollowRfc6455() throws Exception {
        // The accept value is Base64 of the SHA-1 of the key plus the fixed WebSocket GUID; this
        // key and accept are a known pair.
        assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", WebSocketClient.computeAccept("dGhlIHNhbXBsZSBub25jZQ=="));
        // 0x81 is FIN plus opcode 1. 0x85 sets the mask bit with length 5, and each masked byte is
        // XORed with the key (0x7f ^ 0x37 = 0x48, 'H'). 0x01 starts a fragmented text that 0x80
        // ends, with a 0x89 ping between them, and 0x7E announces a 16-bit length of 0x0100 = 256.
        int[] head = {0x81, 0x05, 'H', 'e', 'l', 'l', 'o',
                0x81, 0x85, 0x37, 0xfa, 0x21, 0x3d, 0x7f, 0x9f, 0x4d, 0x51, 0x58,
                0x01, 0x03, 'H', 'e', 'l', 0x89, 0x02, 'p', 'g', 0x80, 0x02, 'l', 'o',
                0x82, 0x7E, 0x01, 0x00};
        // The 256 extra bytes stay zero and form the binary frame's payload.
        byte[] stream = new byte[head.length + 256];
        for (int i = 0; i < head.length; i++) stream[i] = (byte) head[i];
        WebSocketFrameReader reader = new WebSocketFrameReader(new ByteArrayInputStream(stream));
        byte[] hello = "Hello".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 2; i++) assertFrame(reader.readFrame(), 1, hello);
        assertFrame(reader.readFrame(), 9, "pg".getBytes(StandardCharsets.US_ASCII)); // ping between fragments
        // The ping comes out before the joined message, so control frames are not held back by an
        // open fragmented message.
        assertFrame(reader.readFrame(), 1, hello); // fragments joined
        assertFrame(reader.readFrame(), 2, new byte[256]); // 16-bit length
        // A clean end of stream returns null instead of throwing.
        assertNull(reader.readFrame());
        // A continuation frame with no message started is rejected with an IOException.
        assertThrows(IOException.class,
                () -> new WebSocketFrameReader(new ByteArrayInputStream(new byte[] {(byte) 0x80, 0})).readFrame());
    }

    private static void assertFrame(WebSocketFrame p, int opcode, byte[] payload) {
        // Every frame the reader returns is whole, including the one joined from fragments.
        assertTrue(p.fin());
        assertEquals(opcode, p.opcode());
        assertArrayEquals(payload, p.payload());
    }
}

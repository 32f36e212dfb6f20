/*
 * Robolectric tests run a real call against the stub Backend and check the help shown during it:
 * bubble translation and pronunciation, the display switches, reload after a rejected answer,
 * hint, practice phrase, replay, text options, practice cards and the assist client's input
 * checks. call() notes how many realtime sessions already exist, so items() and sent() read only
 * the sessions this test's call opened. annotatedBubble() and waitIdle() poll the activity until a
 * partner line is annotated or the call is quiet, and most tests click a help button only after
 * both. assistRequest() parses text-only session items as JSON to find a request by task and
 * utterance.
 */
package com.telteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.view.View;
import app.actions.MainActionListener;
import app.actions.MessageView;
import app.call.AssistClient;
import app.call.AssistResult;
import app.callflow.state.CallSession;
import app.callflow.state.CallState;
import app.callflow.state.Languages;
import app.callflow.state.Scenario;
import app.callflow.state.Speaker;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import stub.Backend;
import stub.Realtime;

/** Help during a call: translation and pronunciation, hint, practice phrase, replay, text options, switches. */
@RunWith(RobolectricTestRunner.class)
public class CallHelpTest {
    /**
     * Shared by every test in the class and never restarted, so its realtime session list keeps
     * growing from test to test; firstSession is what separates one test's sessions from the rest.
     */
    static Backend backend;

    @BeforeClass
    public static void backend() {
        // Started once before any test, so every activity the tests build has a backend to reach.
        backend = Backend.start();
    }

    /** The first realtime session of the current test's call. */
    static int firstSession;

    private static MainActivity call() {
        // Mic level 0 here, while CallHistoryTest's finishedCall uses 3000 to get recorded audio.
        Screen.micLevel = 0;
        // Must be read before startCall: sessions opened by the new call get indexes from here on,
        // and sent() takes the sublist from this index to the end.
        firstSession = backend.realtime.sessions.size();
        // Always the first scenario, so every test here plays the same scene.
        return Screen.startCall((Scenario) Scenario.ALL.get(0));
    }

    private static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The newest partner bubble once its translation and pronunciation have come back. */
    private static MessageView annotatedBubble(MainActivity activity) {
        // Polls for up to 20 s until the newest message is a partner line whose translation exists
        // and whose pronunciation is non-empty.
        Screen.waitFor("an annotated partner bubble", 20000, () -> lastPartner(activity) != null
                && lastPartner(activity).translation != null && !lastPartner(activity).translation.pronunciation().isEmpty());
        return lastPartner(activity);
    }

    private static MessageView lastPartner(MainActivity activity) {
        MessageView last = activity.getLastMessage();
        // Yields null when the newest message is the learner's, so a partner line followed by a
        // user line counts as no partner bubble.
        return last != null && last.role != Speaker.USER ? last : null;
    }

    /** Nobody speaks or plays and the learner is not holding the floor. */
    private static void waitIdle(MainActivity activity) {
        CallSession session = activity.callSession;
        // All six conditions are read under stateLock, so they come from one consistent state:
        // call ACTIVE, no current speaker, learner able to respond, no output audio, and neither
        // Mika's nor Ren's audio stream open.
        Screen.waitFor("a quiet call", 20000, () -> {
            synchronized (session.stateLock) {
                return session.state.state == CallState.ACTIVE && session.currentSpeaker == null && session.canRespond()
                        && !session.audioPlayer.outputActive.get() && !session.mikaAudioOpen && !session.renAudioOpen;
            }
        });
    }

    /** Items (or with events=true, event types) this call's sessions with the modality got ("text" = text assist, "audio" = the call). */
    private static List<String> items(String modality) {
        // Returns the items the sessions received, not their event types.
        return sent(modality, false);
    }

    private static List<String> sent(String modality, boolean events) {
        List<String> out = new ArrayList<>();
        // Locks the session list first and then each model, so the lists are not changing while
        // they are copied.
        synchronized (backend.realtime) {
            for (Realtime.Model model : backend.realtime.sessions.subList(firstSession, backend.realtime.sessions.size())) {
                synchronized (model) {
                    JSONArray modalities = model.config.optJSONArray("modalities");
                    // "text" matches only a modalities array holding exactly "text"; any other
                    // value matches by substring of the array's JSON, so ["text","audio"] counts
                    // for "audio" but not for "text".
                    if (modalities != null && ("text".equals(modality) ? modalities.length() == 1 && "text".equals(modalities.optString(0))
                            : modalities.toString().contains(modality))) {
                        // events=true collects the received event type strings instead of the
                        // items, which is how the replay test counts buffer clears.
                        out.addAll(events ? model.received : model.items);
                    }
                }
            }
        }
        return out;
    }

    private static JSONObject assistRequest(String task, String utterance) {
        // Returns the first text-assist item whose task and utterance both match, or null when
        // none does.
        for (String item : items("text")) {
            try {
                JSONObject json = new JSONObject(item);
                if (task.equals(json.optString("task")) && utterance.equals(json.optString("utterance"))) {
                    return json;
                }
            } catch (org.json.JSONException e) {
                // An item that is not JSON fails the test with that item as the message instead of
                // being skipped.
                throw new AssertionError(item, e);
            }
        }
        return null;
    }

    @Test
    public void partnerBubbleGainsTranslationAndPronunciation() {
        MainActivity activity = call();
        MessageView bubble = annotatedBubble(activity);
        String line = bubble.message.reading;
        // The annotation must have been requested for exactly the line the bubble reads.
        assertNotNull("annotate request for " + line, assistRequest("annotate", line));
        String nativeLanguage = activity.languagePair.nativeLanguage;
        String translation = bubble.translation.translation();
        // The translation must be written in the script of the learner's native language, not
        // merely be non-empty.
        assertTrue(translation, Languages.hasScriptOf(translation, nativeLanguage));
        List<String> shown = Screen.texts(activity);
        assertTrue(shown.contains(line));
        assertTrue(shown.contains(translation));
        assertTrue(shown.contains(bubble.translation.pronunciation()));
        // A successful annotation leaves no reload button.
        assertEquals(View.GONE, bubble.reloadButton.getVisibility());
    }

    @Test
    public void switchesHideAndShowTheBubbleLines() {
        MainActivity activity = call();
        MessageView bubble = annotatedBubble(activity);
        Screen.click(root(activity), "Menu");
        Screen.click(Screen.dialogRoot(), "Settings");
        Screen.click(Screen.dialogRoot(), "Show pronunciation");
        // The default passed is true, so reading false proves the switch wrote the preference
        // rather than leaving it unset.
        assertFalse(activity.preferences.getBoolean("pronunciation", true));
        assertEquals(View.GONE, bubble.subView.getVisibility());
        // Hiding pronunciation leaves the translation line shown.
        assertEquals(View.VISIBLE, bubble.extraView.getVisibility());
        Screen.click(Screen.dialogRoot(), "Show native-language subtitles");
        assertFalse(activity.preferences.getBoolean("native_subtitles", true));
        assertEquals(View.GONE, bubble.extraView.getVisibility());
        // Switched off, a line needs no reload either.
        assertEquals(View.GONE, bubble.reloadButton.getVisibility());
        Screen.click(Screen.dialogRoot(), "Show pronunciation");
        // The default is now false, so reading true proves the second click wrote it back.
        assertTrue(activity.preferences.getBoolean("pronunciation", false));
        assertEquals(View.VISIBLE, bubble.subView.getVisibility());
        assertTrue(Screen.texts(activity).contains(bubble.translation.pronunciation()));
        // The switches rebound the bubble; a rebind does not ask for the line again.
        assertEquals(1, items("text").stream().filter(item -> item.contains("\"annotate\"")).count());
    }

    @Test
    @Config(qualifiers = "zh")
    public void rejectedAnswerLeavesAReloadButtonThatAsksAgain() {
        // The stand-in cannot write Chinese, so the app's script check turns its answer down.
        MainActivity activity = call();
        // In this locale the annotation never succeeds, so the test waits for the reload button
        // rather than for a translation.
        Screen.waitFor("a partner bubble with its reload button", 20000, () -> lastPartner(activity) != null
                && lastPartner(activity).reloadButton.getVisibility() == View.VISIBLE);
        MessageView bubble = lastPartner(activity);
        // The turned-down answer leaves the bubble with no translation at all.
        assertNull(bubble.translation);
        // The button text is compared with the exact label expected for this locale.
        assertEquals("\u91cd\u65b0\u52a0\u8f7d\u91ca\u4e49", bubble.reloadButton.getText().toString());
        // An annotate request is tried twice before it gives up.
        assertEquals(2, items("text").size());
        bubble.reloadButton.performClick();
        // One click adds exactly two more text requests, from 2 to 4, because the reload goes
        // through the same two attempts; the button is shown again once that answer is turned down
        // too.
        Screen.waitFor("the reload's requests", 20000, () -> items("text").size() == 4
                && bubble.reloadButton.getVisibility() == View.VISIBLE);
        // The retried request is again an annotate for the same line.
        assertNotNull(assistRequest("annotate", bubble.message.reading));
    }

    @Test
    public void hintShowsMikasAnswer() {
        MainActivity activity = call();
        MessageView bubble = annotatedBubble(activity);
        waitIdle(activity);
        Screen.click(root(activity), "Hint");
        Screen.waitFor("the hint", 20000, () -> activity.hintView.getVisibility() == View.VISIBLE);
        // Looks among the call's audio items for the director note the hint sends.
        List<String> hints = items("audio").stream()
                .filter(item -> item.startsWith("[DIRECTOR] The learner explicitly requested the meaning of the last line")).toList();
        assertEquals(1, hints.size());
        // The note must end with the last partner line, so the hint is about that line and no
        // other.
        assertTrue(hints.get(0), hints.get(0).endsWith("Last line: " + bubble.message.reading));
        // The call id is shown with the hint, and the long-press dialog shows it again.
        assertTrue(Screen.texts(activity).contains(activity.callSession.state.callId));
        activity.hintView.performLongClick();
        assertTrue(Screen.texts(Screen.dialogRoot()).contains(activity.callSession.state.callId));
    }

    @Test
    public void practicePhraseShowsAndPickingItSendsTheDirectorNote() {
        MainActivity activity = call();
        MessageView bubble = annotatedBubble(activity);
        waitIdle(activity);
        Screen.click(root(activity), "My turn");
        Screen.waitFor("a practice phrase", 20000, () -> activity.currentTarget != null);
        String phrase = activity.currentTarget.phrase();
        // The practice request is keyed on the partner's last line and carries the scene's goal in
        // the learning language.
        JSONObject request = assistRequest("practice", bubble.message.reading);
        assertNotNull(request);
        assertEquals(activity.scenario.getUserGoal(activity.languagePair.learningLanguage), request.optString("goal"));
        assertTrue(phrase, Languages.hasScriptOf(phrase, activity.languagePair.learningLanguage));
        // Phrase and meaning appear as a single text joined by a newline.
        assertTrue(Screen.texts(activity).contains(phrase + "\n" + activity.currentTarget.meaning()));
        // The floor goes back to the partners first, and the test waits for quiet again before the
        // suggestion is said.
        Screen.click(root(activity), "Let them speak");
        waitIdle(activity);
        Screen.click(root(activity), "Say the suggestion");
        // In this scene Ren answers the move: a director note, then the phrase as the learner's line.
        Screen.waitFor("the learner's line", 10000, () -> items("audio").contains(phrase));
        List<String> sent = items("audio");
        // The item just before the phrase's first occurrence in the audio items must be a director
        // note.
        assertTrue(sent.toString(), sent.get(sent.indexOf(phrase) - 1).startsWith("[DIRECTOR] "));
        // The learner's line is shown with a fixed prefix before the phrase.
        assertTrue(Screen.texts(activity).contains("\ud83d\udc49 " + phrase));
    }

    @Test
    public void replayPlaysTheLastLineAgainAndAgain() {
        MainActivity activity = call();
        MessageView bubble = annotatedBubble(activity);
        waitIdle(activity);
        byte[] clip;
        // The cache is read under stateLock, the lock that waitIdle also uses to read the session.
        synchronized (activity.callSession.stateLock) {
            clip = activity.callSession.audioCache.get(bubble.messageId);
        }
        assertNotNull(clip);
        AtomicInteger replayed = new AtomicInteger();
        AtomicInteger played = new AtomicInteger();
        // Bytes written on the replay thread, picked out by its thread name, count as replayed;
        // bytes from any other thread count as played.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            if ("sampleapp-post-replay".equals(Thread.currentThread().getName())) {
                replayed.addAndGet(data.length);
            } else {
                played.addAndGet(data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        // Each Replay adds exactly one clip: with a 48000-byte clip, round 1 expects 48000 and
        // round 2 expects 96000, and the assertEquals after the wait shows no extra bytes were
        // written.
        for (int round = 1; round <= 2; round++) {
            int expected = clip.length * round;
            Screen.click(root(activity), "Replay");
            // Also waits for the activity to leave its replaying state, so the next round starts
            // from rest.
            Screen.waitFor("replay " + round, 10000, () -> replayed.get() >= expected && !activity.replaying);
            assertEquals(expected, replayed.get());
        }
        // Code 18 replays the line through the call session, which first clears Mika's input.
        long clears = sent("audio", true).stream().filter("input_audio_buffer.clear"::equals).count();
        int before = played.get();
        new MainActionListener(activity, 18).onClick(null);
        // The session replay plays through another thread, so it is measured as one more clip
        // length of played bytes, finished once playingId is back to null.
        Screen.waitFor("the session replay", 10000, () -> played.get() >= before + clip.length && activity.callSession.playingId == null);
        // Exactly one more buffer clear was sent than before the action.
        assertEquals(clears + 1, sent("audio", true).stream().filter("input_audio_buffer.clear"::equals).count());
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void tapSelectsABubbleAndLongPressOpensTextOptionsThatCopyTheLine() {
        MainActivity activity = call();
        MessageView bubble = annotatedBubble(activity);
        waitIdle(activity);
        ((View) bubble.bodyView.getParent()).performClick();
        assertEquals(bubble.messageId, activity.currentMessageId);
        // The selected bubble's background is compared with one fixed color value.
        assertEquals(-1050881, bubble.background.getColor().getDefaultColor());
        ((View) bubble.bodyView.getParent()).performLongClick();
        List<String> sheet = Screen.texts(Screen.dialogRoot());
        // The long-press sheet holds both the line and its translation.
        assertTrue(sheet.contains(bubble.message.reading));
        assertTrue(sheet.contains(bubble.translation.translation()));
        Screen.click(Screen.dialogRoot(), "Copy");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Copy puts the line's reading as the first item of the primary clip.
        assertEquals(bubble.message.reading, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @Config(qualifiers = "ko")
    public void practiceCardButtons() {
        // Warm-up cards exist for the Korean-Japanese pairs.
        RuntimeEnvironment.getApplication().getSharedPreferences("telteto_language_prefs", 0).edit()
                .putString("learning_language", "ja").commit();
        // commit() has already written the learning language synchronously, so the call starts
        // with the pair that has warm-up cards.
        MainActivity activity = call();
        Scenario scene = activity.scenario;
        // The four card buttons are clicked by their labels in this locale.
        Screen.click(root(activity), "\uc5f0\uc2b5 \uce74\ub4dc");
        // Opening the card sets currentPrompt, and only its meaning is shown at first.
        String meaning = activity.currentPrompt.meaning();
        assertTrue(Screen.texts(activity).contains(meaning));
        Screen.click(root(activity), "\ubb38\uc7a5 \ubcf4\uae30");
        // After the second button the phrase is shown too, joined with the meaning by a newline.
        assertTrue(Screen.texts(activity).contains(activity.currentPrompt.phrase() + "\n" + meaning));
        String first = activity.currentPrompt.phrase();
        activity.assistView.performLongClick();
        assertTrue(Screen.texts(Screen.dialogRoot()).containsAll(List.of(first, meaning)));
        Screen.click(root(activity), "\ub2e4\ub978 \uce74\ub4dc");
        // The third button must change the phrase.
        assertFalse(first.equals(activity.currentPrompt.phrase()));
        Screen.click(root(activity), "\ub2e4\uc74c \uc7a5\uba74");
        // The fourth button moves to the next scene with wrap-around: with five scenes and the
        // current one at index 4, the next is index 0.
        Scenario next = (Scenario) Scenario.ALL.get((Scenario.ALL.indexOf(scene) + 1) % Scenario.ALL.size());
        assertEquals(next, activity.scenario);
        assertTrue(activity.callHeader.getText().toString().startsWith(next.getTitle(activity.getUiLanguage())));
    }

    @Test
    public void assistRefusesBadInputAtOnceAndNothingAfterClose() throws Exception {
        MainActivity activity = call();
        AssistClient client = activity.assistClient;
        // The "none" sentinel tells a callback given null apart from no callback at all.
        AtomicReference<Object> answer = new AtomicReference<>("none");
        // Four inputs: both language arguments equal, blank text, an unknown language code, and
        // 801 characters of text.
        String[][] bad = {{"hello", "en", "en"}, {" ", "en", "ko"}, {"hello", "xx", "ko"}, {"a".repeat(801), "en", "ko"}};
        for (String[] input : bad) {
            answer.set("none");
            client.requestAssist(input[0], "", input[1], input[2], 1, answer::set);
            // The callback has run with null right away, before anything was sent.
            assertNull(String.join("/", input), answer.get());
        }
        CompletableFuture<AssistResult> practice = new CompletableFuture<>();
        // Mode 2 asks for a practice phrase for the given goal rather than a translation.
        client.requestAssist("\uc548\ub155\ud558\uc138\uc694", "Split the pudding fairly", "en", "ko", 2, practice::complete);
        AssistResult result = practice.get(20, TimeUnit.SECONDS);
        assertNull(result.translation());
        assertTrue(Languages.hasScriptOf(result.practice().phrase(), "ko"));
        // The phrase has the learning language's script and at most 120 characters.
        assertTrue(result.practice().phrase().length() <= 120);
        client.close();
        answer.set("none");
        client.requestAssist("hello", "", "en", "ko", 1, answer::set);
        // After close() the request does not reach the callback, which keeps the sentinel.
        assertEquals("none", answer.get());
    }
}

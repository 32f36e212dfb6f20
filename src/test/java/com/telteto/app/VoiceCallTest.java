/*
 * Runs voice calls in MainActivity against the Backend's realtime server and checks what the
 * screen, the call state and the server each see. A call opens two audio sessions. The one
 * configured with input audio transcription receives the microphone (Mika); the other's replies
 * show as Ren's lines. The tests drive the microphone through Screen.micLevel: a loud level makes
 * the app take the learner's turn (state.muted), and a quiet level ends it. Status is read from
 * the header line "title · status". Server flags such as callSeconds, refusing and silent are
 * reset in finally blocks so later tests get an ordinary server.
 */
package com.telteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import app.callflow.state.CallState;
import app.callflow.state.Scenario;
import app.callflow.state.StopReason;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.Backend;
import stub.Realtime;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    /**
     * Shared across the class. Its request log and realtime sessions accumulate from every test,
     * so lookups take the newest entries or counts taken beforehand.
     */
    static Backend backend;

    @BeforeClass
    public static void backend() {
        backend = Backend.start();
    }

    private static Scenario scene() {
        // Every call and every header uses the first scenario in Scenario.ALL.
        return (Scenario) Scenario.ALL.get(0);
    }

    private static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The header line of the call screen: scene title · status. */
    private static String header(MainActivity activity, String status) {
        // Joins the scene title in the UI language, a middle dot and the status; title "T" with
        // "In call" gives "T · In call".
        return scene().getTitle(activity.getUiLanguage()) + " \u00b7 " + status;
    }

    /** The newest call session of the stand-in that transcribes the learner (Mika) or not (Ren). */
    private static Realtime.Model session(boolean mika) {
        // Walks from the newest session backwards so the current call wins over earlier tests'
        // calls. A session counts only if its modalities include audio, and the presence of a
        // transcription config picks the channel; none found fails the test.
        for (int i = backend.realtime.sessions.size() - 1; i >= 0; i--) {
            Realtime.Model model = backend.realtime.sessions.get(i);
            if (String.valueOf(model.config.optJSONArray("modalities")).contains("audio") && model.config.has("input_audio_transcription") == mika) {
                return model;
            }
        }
        throw new AssertionError("no call session");
    }

    /** Waits for Ren's first line, as the stand-in said it, to show as a bubble. */
    private static void waitForRen(MainActivity activity) {
        Realtime.Model ren = session(false);
        // The first reply as the server recorded it must appear among the screen's texts, not
        // merely have been sent.
        Screen.waitFor("Ren's line", 20000, () -> !ren.replies.isEmpty() && Screen.texts(activity).contains(ren.replies.get(0)));
    }

    @Test
    public void callConnectsShowsRenAndSendsTheMicrophone() throws Exception {
        // Starts silent so the app does not open a learner turn before the test is ready for one.
        Screen.micLevel = 0;
        MainActivity activity = Screen.startCall(scene());
        Screen.waitFor("the call screen", 5000, () -> Screen.texts(activity).contains(header(activity, "In call")));
        synchronized (backend) {
            assertTrue(backend.requests.contains("POST /api/realtime/access"));
        }
        Realtime.Model mika = session(true);
        // Mika's transcription language is "ko", the learning language by default.
        assertEquals("ko", mika.config.getJSONObject("input_audio_transcription").optString("language"));
        waitForListening(activity);
        // The learner speaks, then falls silent: the stand-in hears it on Mika's channel and, as the
        // app has shown no line to say, fails the transcription; the app asks to say it again.
        Screen.micLevel = 6000;
        // The loud level holds until muted turns true, meaning the app has taken the learner's
        // turn. Silence afterwards ends that turn.
        Screen.waitFor("the learner's turn", 20000, () -> activity.callSession.state.muted);
        Screen.micLevel = 0;
        Screen.waitFor("the retry", 20000, () -> Screen.texts(activity).contains(header(activity, "Didn't catch that. Please say it again.")));
        // The retry only proves a failed transcription; these checks prove that real microphone
        // audio reached Mika's channel.
        assertTrue(mika.received.contains("input_audio_buffer.append"));
        assertTrue(mika.audioBytes > 0);
        // The prompt gives way to the hold status.
        Screen.click(root(activity), "Hold / resume");
        Screen.waitFor("the hold", 5000, () -> Screen.texts(activity).contains(header(activity, "On hold")));
    }

    /** Waits until Ren has spoken, played and a moment has passed, so the microphone is listened to. */
    private static void waitForListening(MainActivity activity) {
        waitForRen(activity);
        // The app drops the microphone while Ren plays and for 400 ms after.
        Screen.waitFor("Ren's audio", 20000, () -> !activity.engine.outputActive.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The learner speaks (the microphone loud, then silent) once listened to; returns Ren's answer once it shows. */
    private static String speak(MainActivity activity, Realtime.Model ren) {
        // Recorded before speaking so that Ren's answer is the reply at index said.
        int said = ren.replies.size();
        waitForListening(activity);
        Screen.micLevel = 6000;
        Screen.waitFor("the learner's turn", 20000, () -> activity.callSession.state.muted);
        Screen.micLevel = 0;
        Screen.waitFor("Ren's answer", 20000, () -> ren.replies.size() > said && Screen.texts(activity).contains(ren.replies.get(said)));
        return ren.replies.get(said);
    }

    /** A call in which the learner took "My turn" and a practice phrase shows. */
    private static MainActivity callWithPhrase() {
        Screen.micLevel = 0;
        MainActivity activity = Screen.startCall(scene());
        waitForRen(activity);
        Screen.click(root(activity), "My turn");
        // currentTarget is set once the practice phrase arrives after "My turn".
        Screen.waitFor("a practice phrase", 20000, () -> activity.currentTarget != null);
        return activity;
    }

    @Test
    public void renAnswersWhatTheLearnerSays() {
        MainActivity activity = callWithPhrase();
        String phrase = activity.currentTarget.phrase();
        Realtime.Model ren = session(false);
        // The stand-in hears the phrase shown: the learner's bubble shows it above Ren's answer.
        String first = speak(activity, ren);
        // The learner's phrase must appear above Ren's answer in the screen's text order. A second
        // turn must then bring a different answer.
        assertTrue(Screen.texts(activity).indexOf(phrase) < Screen.texts(activity).indexOf(first));
        assertFalse(first.equals(speak(activity, ren)));
    }

    @Test
    public void aCallOnHoldSendsNoMicrophoneAudio() {
        Screen.micLevel = 0;
        MainActivity activity = Screen.startCall(scene());
        waitForListening(activity);
        Realtime.Model mika = session(true);
        Screen.click(root(activity), "Hold / resume");
        // The hold counts only once the header shows it and Mika's input buffer has been cleared.
        Screen.waitFor("the hold", 5000, () -> Screen.texts(activity).contains(header(activity, "On hold"))
                && mika.received.contains("input_audio_buffer.clear"));
        Screen.micLevel = 6000;
        long start = System.currentTimeMillis();
        // The first 200 ms allow for a frame already in flight. From then on, a full second of
        // loud microphone on hold must add no bytes and must not start a turn.
        Screen.waitFor("a frame in flight", 1000, () -> System.currentTimeMillis() - start > 200);
        long held = mika.audioBytes;
        Screen.waitFor("a second on hold", 2000, () -> System.currentTimeMillis() - start > 1200);
        assertEquals(held, mika.audioBytes);
        assertFalse(activity.callSession.state.muted);
        // Resuming lets the still-loud microphone start a turn and send audio again.
        Screen.click(root(activity), "Hold / resume");
        Screen.waitFor("the learner's turn", 10000, () -> activity.callSession.state.muted && mika.audioBytes > held);
    }

    @Test
    public void endingTheCallShowsEndedAndSavesTheMemory() throws Exception {
        MainActivity activity = callWithPhrase();
        String phrase = activity.currentTarget.phrase();
        Screen.click(root(activity), "Let them speak");
        // Waits for a quiet moment, with responding allowed, no current speaker and no output
        // playing, before asking to say the suggestion.
        Screen.waitFor("a quiet call", 20000, () -> activity.callSession.canRespond()
                && activity.callSession.currentSpeaker == null && !activity.engine.outputActive.get());
        Screen.click(root(activity), "Say the suggestion");
        // The learner's line shows as the phrase with the prefix given in the code.
        Screen.waitFor("the learner's line", 10000, () -> Screen.texts(activity).contains("\ud83d\udc49 " + phrase));
        Screen.click(root(activity), "End call");
        Screen.waitFor("the end", 5000, () -> Screen.texts(activity).contains(header(activity, "Call ended")));
        assertEquals(CallState.ENDED, activity.callSession.state.state);
        // The call's memory is read straight from the storage file. It must hold both the phrase
        // and the scene title in either language.
        String memories = new String(Files.readAllBytes(activity.callSession.storage.file), StandardCharsets.UTF_8);
        assertTrue(memories, memories.contains(phrase));
        assertTrue(memories, memories.contains(scene().koTitle) || memories.contains(scene().jaTitle));
    }

    @Test
    public void theTimeLimitEndsTheCall() {
        Screen.micLevel = 0;
        // The stand-in grants a short call, so the limit comes without a minute's wait.
        backend.realtime.callSeconds = 10;
        MainActivity activity;
        try {
            activity = Screen.startCall(scene());
        } finally {
            backend.realtime.callSeconds = 0;
        }
        waitForRen(activity);
        // Ren's channel stays quiet until the limit.
        Screen.waitFor("the time limit", 30000, () -> Screen.texts(activity).contains(
                header(activity, "Call time limit (10s) reached")));
        assertEquals(CallState.ENDED, activity.callSession.state.state);
        assertEquals(StopReason.TIME_LIMIT, activity.callSession.state.endReason);
        assertStopped(activity);
    }

    /** The microphone stopped and the recording closed. */
    private static void assertStopped(MainActivity activity) {
        // Both the engine's input and the recorder must be off once a call stops.
        assertFalse(activity.engine.inputRunning.get());
        assertFalse(activity.audioRecorder.recording);
    }

    /** MainActivity on the home screen, the microphone granted. */
    private static MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aRefusedConnectionShowsTheError() {
        MainActivity activity = launch();
        // The server refuses the connection only inside the try block, and finally restores it for
        // later tests.
        backend.realtime.refusing = true;
        try {
            Screen.click(root(activity), scene().getTitle(activity.getUiLanguage()));
            Screen.waitFor("the error", 15000, () -> Screen.texts(activity).contains(
                    header(activity, "Couldn't connect the call. Check your network and try again.")));
        } finally {
            backend.realtime.refusing = false;
        }
        assertEquals(CallState.ERROR_NETWORK, activity.callSession.state.state);
    }

    @Test
    public void aConnectionThatNeverAnswersTimesOut() {
        MainActivity activity = launch();
        // Counted first, so the wait below sees exactly two new sessions, one per channel, opened
        // on the silent server.
        int sessions = backend.realtime.sessions.size();
        backend.realtime.silent = true;
        try {
            Screen.click(root(activity), scene().getTitle(activity.getUiLanguage()));
            Screen.waitFor("both channels", 15000, () -> backend.realtime.sessions.size() == sessions + 2);
        } finally {
            backend.realtime.silent = false;
        }
        // With no answer the call stays CONNECTING until the app's own timeout turns it into a
        // network error.
        assertEquals(CallState.CONNECTING, activity.callSession.state.state);
        Screen.waitFor("the timeout", 30000, () -> Screen.texts(activity).contains(header(activity, "Connection timed out")));
        assertEquals(CallState.ERROR_NETWORK, activity.callSession.state.state);
    }

    @Test
    public void hangingUpWhileConnectingOpensNoChannel() throws Exception {
        MainActivity activity = launch();
        int sessions = backend.realtime.sessions.size();
        // Both taps come before the UI thread runs anything else, so the access answer finds the call ended.
        Screen.find(root(activity), scene().getTitle(activity.getUiLanguage())).performClick();
        Screen.find(root(activity), "End call").performClick();
        // Waits for the activity's executor to run an empty task queued behind the access request.
        activity.executor.submit(() -> { }).get(15, TimeUnit.SECONDS);
        Screen.waitFor("the access answer", 1000, () -> true);
        assertTrue(Screen.texts(activity).contains(header(activity, "Call ended")));
        // The session count is unchanged, so ending the call early opened neither channel.
        assertEquals(sessions, backend.realtime.sessions.size());
        assertFalse(activity.engine.inputRunning.get());
    }

    @Test
    public void aLostNetworkShowsTheError() {
        Screen.micLevel = 0;
        MainActivity activity = Screen.startCall(scene());
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Waits until the app has registered a network callback, then reports the active network
        // lost to every registered callback.
        Screen.waitFor("the network watch", 5000, () -> !shadowOf(manager).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(manager.getActiveNetwork());
        }
        Screen.waitFor("the error", 5000, () -> Screen.texts(activity).contains(
                header(activity, "Couldn't reach the server. Please check your network connection.")));
        assertEquals(CallState.ERROR_NETWORK, activity.callSession.state.state);
        assertStopped(activity);
    }

    @Test
    public void aRefusedMicrophoneShowsTheErrorAndItsButtonOpensTheSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.click(root(activity), scene().getTitle(activity.getUiLanguage()));
        // The microphone is requested under code 7. The denial is replayed by hand because no
        // system prompt runs.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(CallState.ERROR_MIC_DENIED, activity.callSession.state.state);
        assertTrue(Screen.texts(activity).contains(header(activity, "The call needs the microphone.")));
        Screen.click(root(activity), "Allow microphone");
        // "Allow microphone" opens the app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}

/*
 * Robolectric tests cover the life of a finished call's record: saving and uploading it, listing
 * it in the history, playing it with a download when the local file is gone, deleting the
 * recording and then the call, and refusing to save for a guest. finishedCall() runs a call with
 * the fake microphone at 3000 until the recorder has written more than 24000 bytes and then ends
 * it. signIn() runs the stub backend's PKCE flow and stores the session through the app's own
 * exchange. save(), localFile(), showHistory() and openFromHistory() then let each test compare
 * the local repository, the file on disk and backend.calls.
 */
package com.telteto.app;

import java.time.Duration;

import android.os.Looper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import app.callflow.state.Scenario;
import app.callflow.text.UiUtil;
import app.calls.CallRecord;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    /**
     * One backend for the whole class, started before any test.
     */
    static Backend backend;

    @BeforeClass
    public static void backend() {
        backend = Backend.start();
    }

    /** Signs in through the stand-in's PKCE flow and stores the session with the app's own exchange; returns the account id. */
    static String signIn(MainActivity activity) throws Exception {
        // Two random UUIDs joined by a dash give a 73-character verifier.
        String verifier = UUID.randomUUID() + "-" + UUID.randomUUID();
        // The challenge is the unpadded base64url form of the verifier's SHA-256 digest; the
        // 32-byte digest always encodes to 43 characters.
        String challenge = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        // A fresh login hint on each sign-in.
        String email = "learner-" + UUID.randomUUID() + "@example.com";
        // The first hop answers with the provider's URL, and following that URL answers with the
        // app's redirect, whose query holds the code.
        String provider = redirect("https://backend.example/api/auth/start?provider=google&code_challenge=" + challenge
                + "&code_challenge_method=S256&state=s1&login_hint=" + URLEncoder.encode(email, "UTF-8"));
        String query = URI.create(redirect(provider)).getRawQuery();
        // Takes the value after the last "code=" up to the next '&': "state=s1&code=abc&x=1"
        // yields "abc".
        String code = query.replaceAll(".*code=([^&]*).*", "$1");
        // The exchange body carries an empty guest token and a zero time-zone offset.
        JSONObject body = new JSONObject().put("authCode", code).put("codeVerifier", verifier).put("guestUserToken", "")
                .put("tzOffsetMinutes", 0);
        // The app's own exchange stores the session in sessionStore, and the account id is then
        // read back from it.
        assertNotNull(UiUtil.exchangeAuthCode(activity, body, activity.sessionStore, activity.billingStore).session);
        return activity.sessionStore.getSession().accountId;
    }

    static String redirect(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the test can assert the 302 and read Location itself.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** A real call against the stand-in, recorded from the fake microphone, then hung up with the End call button. */
    static MainActivity finishedCall() {
        Screen.micLevel = 3000;
        MainActivity activity = Screen.startCall((Scenario) Scenario.ALL.get(0));
        // The app drops microphone audio for a moment after playback; Robolectric's clock moves only when told.
        Screen.waitFor("recorded audio", 10000, () -> {
            // Each poll advances the main looper by 100 ms so the app's timed steps can run.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.audioRecorder.bytesWritten > 24000;
        });
        // Ending the call leaves the activity on the ended-call screen, where Save recording is
        // offered.
        Screen.click(activity.getWindow().getDecorView(), "End call");
        return activity;
    }

    /** "Save recording" on the ended call, signed in: returns the saved record. */
    static CallRecord save(MainActivity activity) {
        Screen.click(activity.getWindow().getDecorView(), "Save recording");
        // Waits for any toast containing "ecording" and then asserts the exact success text, so a
        // failure toast fails the test with its own words instead of a timeout.
        Screen.waitFor("the save to end", 20000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ecording"));
        assertEquals("Recording saved.", ShadowToast.getTextOfLatestToast());
        // The record is looked up by the id of the recording just made.
        return activity.callRepository.findRecord(activity.lastRecordingId);
    }

    static File localFile(MainActivity activity, CallRecord record) {
        // Only the mime type "audio/wav" gives ".wav"; any other gives ".m4a", appended to the
        // record id inside the records directory.
        return new File(activity.callRepository.records, record.id + ("audio/wav".equals(record.audioMime) ? ".wav" : ".m4a"));
    }

    static void showHistory(MainActivity activity) {
        Screen.click(activity.getWindow().getDecorView(), "Menu");
        Screen.click(Screen.dialogRoot(), "Call history");
    }

    static void openFromHistory(MainActivity activity, CallRecord record) {
        showHistory(activity);
        // The record's row is found by its title.
        Screen.click(Screen.dialogRoot(), record.title);
    }

    @Test
    public void finishedCallIsSavedUploadedAndListed() throws Exception {
        MainActivity activity = finishedCall();
        // The call ended as a guest; signing in afterwards is what allows saving it.
        String account = signIn(activity);
        CallRecord record = save(activity);
        assertNotNull(record);
        assertTrue(record.audioSaved);
        assertTrue(record.durationMs > 0);
        showHistory(activity);
        assertTrue(Screen.texts(Screen.dialogRoot()).toString(), Screen.texts(Screen.dialogRoot()).contains(record.title));
        assertTrue(Screen.texts(Screen.dialogRoot()).contains("Audio saved"));
        // The backend copy must match locally in title and mime type, and its audio must equal the
        // bytes of the local file.
        stub.CallRecords.Stored stored = backend.calls.of(account).get(record.id);
        assertEquals(record.title, stored.call.optString("title"));
        assertEquals(record.audioMime, stored.audioMime);
        assertArrayEquals(Files.readAllBytes(localFile(activity, record).toPath()), stored.audio);
    }

    @Test
    public void playStartsThePlayerAndDownloadsAMissingFile() throws Exception {
        MainActivity activity = finishedCall();
        signIn(activity);
        CallRecord record = save(activity);
        File file = localFile(activity, record);
        // Registers the file's data source with a 1000 ms duration and no preparation delay so the
        // shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        openFromHistory(activity, record);
        Screen.click(Screen.dialogRoot(), "Play Audio");
        Screen.waitFor("player", 2000, () -> activity.audioPlayer.isPlaying(record.id));
        android.media.MediaPlayer player = (android.media.MediaPlayer) activity.audioPlayer.e;
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), Shadows.shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        Screen.click(Screen.dialogRoot(), "Stop Audio");
        assertFalse(activity.audioPlayer.isPlaying(record.id));
        // The uploaded bytes are kept before the local file is deleted, so the next Play must
        // fetch the file back byte for byte.
        byte[] uploaded = Files.readAllBytes(file.toPath());
        assertTrue(file.delete());
        Screen.click(Screen.dialogRoot(), "Play Audio");
        Screen.waitFor("downloaded and playing", 10000, () -> activity.audioPlayer.isPlaying(record.id));
        assertArrayEquals(uploaded, Files.readAllBytes(file.toPath()));
        assertTrue(((android.media.MediaPlayer) activity.audioPlayer.e).isPlaying());
        // After the download the sheet offers Stop Audio, showing it follows the playing state.
        assertTrue(Screen.texts(Screen.dialogRoot()).contains("Stop Audio"));
    }

    @Test
    public void deletingTheRecordingThenTheCallRemovesEachEverywhere() throws Exception {
        MainActivity activity = finishedCall();
        String account = signIn(activity);
        CallRecord record = save(activity);
        openFromHistory(activity, record);
        Screen.click(Screen.dialogRoot(), "Delete recording");
        Screen.waitFor("recording deleted", 10000, () -> "Call recording deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting the recording clears the audio on the backend while the call entry stays.
        assertNull(backend.calls.of(account).get(record.id).audio);
        assertFalse(activity.callRepository.findRecord(record.id).audioSaved);
        assertFalse(localFile(activity, record).exists());
        View sheet = Screen.dialogRoot();
        // With no audio the sheet no longer offers Play Audio.
        assertFalse(Screen.texts(sheet).contains("Play Audio"));
        Screen.click(sheet, "Delete call");
        // Deleting the call goes through a confirm dialog whose label depends on the UI language.
        Screen.click(Screen.dialogRoot(), UiUtil.confirmLabel(activity.getUiLanguage()));
        Screen.waitFor("call deleted", 10000, () -> "Call deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(backend.calls.of(account).get(record.id));
        assertNull(activity.callRepository.findRecord(record.id));
    }

    @Test
    public void aCallTheStandInNoLongerHoldsKeepsItsRecordingButIsStillDeleted() throws Exception {
        MainActivity activity = finishedCall();
        String account = signIn(activity);
        CallRecord record = save(activity);
        // The backend forgets the call and the local file is removed, so neither copy of the audio
        // is left.
        backend.calls.of(account).remove(record.id);
        File file = localFile(activity, record);
        assertTrue(file.delete());
        openFromHistory(activity, record);
        Screen.click(Screen.dialogRoot(), "Play Audio");
        String unavailable = UiUtil.audioUnavailableMessage(activity.getUiLanguage());
        Screen.waitFor("download refused", 10000, () -> unavailable.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.audioPlayer.isPlaying(record.id));
        // A refused download must not leave a file behind.
        assertFalse(file.exists());
        Screen.click(Screen.dialogRoot(), "Delete recording");
        Screen.waitFor("delete refused", 10000, () -> "Could not delete the recording.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused delete leaves the record still marked as holding audio.
        assertTrue(activity.callRepository.findRecord(record.id).audioSaved);
        Screen.click(Screen.dialogRoot(), "Delete call");
        Screen.click(Screen.dialogRoot(), UiUtil.confirmLabel(activity.getUiLanguage()));
        Screen.waitFor("call deleted", 10000, () -> "Call deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting the call still removes the local record even though the backend no longer has
        // it.
        assertNull(activity.callRepository.findRecord(record.id));
    }

    @Test
    public void everyFinishedCallIsKeptAsATranscriptAndSavingAddsItsAudio() throws Exception {
        // This activity starts no call; it is used only to sign in.
        MainActivity first = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        String account = signIn(first);
        // One free call a day: each call here comes on a new day.
        stub.Accounts.Account quota = backend.accounts.find(app.billing.BillingApi.loadUserToken(first));
        for (int i = 0; i < 2; i++) {
            // Clearing the account's day before each start lets every call here begin.
            quota.day = "";
            Screen.micLevel = 0;
            MainActivity activity = Screen.startCall((Scenario) Scenario.ALL.get(0));
            // Each call ends once the first line has appeared, without any save.
            Screen.waitFor("Ren's line", 20000, () -> !activity.messageViews.isEmpty());
            Screen.click(activity.getWindow().getDecorView(), "End call");
        }
        // Transcripts are uploaded in the background, so the test waits until the backend holds
        // both.
        Screen.waitFor("both transcripts on the stand-in", 10000, () -> backend.calls.of(account).size() == 2);
        quota.day = "";
        MainActivity activity = Screen.startCall((Scenario) Scenario.ALL.get(0));
        Screen.waitFor("Ren's line and recorded audio", 20000, () -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The third call also waits for more than 24000 recorded bytes so Save recording has
            // audio to keep.
            return !activity.messageViews.isEmpty() && activity.audioRecorder.bytesWritten > 24000;
        });
        Screen.click(activity.getWindow().getDecorView(), "End call");
        CallRecord record = save(activity);
        assertTrue(record.audioSaved);
        // Three calls are held both locally and on the backend, only one of them with audio.
        assertEquals(3, activity.callRepository.loadAll().size());
        assertEquals(3, backend.calls.of(account).size());
        assertFalse(backend.calls.of(account).get(record.id).call.optString("transcript").isEmpty());
        showHistory(activity);
        // History rows are picked out by their status text.
        List<String> rows = Screen.texts(Screen.dialogRoot()).stream().filter(text -> text.contains("Audio saved") || text.contains("Transcript only")).toList();
        assertEquals(rows.toString(), 3, rows.size());
        // The saved third call heads the list, and the two earlier calls follow as transcript
        // only.
        assertTrue(rows.toString(), rows.get(0).contains("Audio saved") && rows.get(1).contains("Transcript only") && rows.get(2).contains("Transcript only"));
    }

    @Test
    public void aGuestIsAskedToSignInAndNothingIsSaved() {
        MainActivity activity = finishedCall();
        String id = activity.lastRecordingId;
        int requests;
        synchronized (backend) {
            // Notes how many requests came in before the click, read under the backend's lock.
            requests = backend.requests.size();
        }
        Screen.click(activity.getWindow().getDecorView(), "Save recording");
        assertEquals("Sign in to save your call recording.", ShadowToast.getTextOfLatestToast());
        // The recording is kept as pending instead of being saved.
        assertEquals(id, activity.pendingRecordingId);
        assertNull(activity.callRepository.findRecord(id));
        synchronized (backend) {
            // No call upload reached the backend after the click.
            assertFalse(backend.requests.subList(requests, backend.requests.size()).contains("POST /api/calls"));
        }
    }
}

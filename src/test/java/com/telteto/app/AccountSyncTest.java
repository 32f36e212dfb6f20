/*
 * Drives the main screen against a Backend started once for the class and checks sign-in,
 * sign-out, account deletion, pushing and pulling of synced data, and the check on the redirect's
 * state. Each test marks setup as done and builds a fresh activity, then signs in through the
 * account sheet. signIn opens the provider button, browse follows the server's 302 chain until it
 * reaches an app-scheme URI, and that URI goes back to the activity as a new intent. Tests wait
 * with Screen.waitFor until signingIn clears, and syncIdle drains the sync executor so app and
 * backend state can be compared.
 */
package com.telteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import app.callflow.config.ReminderSettings;
import app.memory.Candidate;
import app.zalreren.CallConfigLoader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
    /**
     * Started once and shared by every test, so each test signs in with its own address to keep
     * accounts apart; it holds accounts, per-account sync records and the request log.
     */
    private static Backend backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void start() {
        backend = Backend.start();
    }

    @Before
    public void launch() {
        // commit() writes synchronously, so the flag is stored before the activity is built below.
        RuntimeEnvironment.getApplication().getSharedPreferences("telteto_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("setup_done", true).commit();
        // The controller is kept so tests can pause and resume the activity and deliver redirect
        // intents to it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void signInGivesSessionShownOnAccountScreen() throws Exception {
        String accountId = signIn("google", "ann@example.com");
        // The token the app stored must resolve on the backend to the same account id that
        // finishSignIn read from the session.
        assertEquals(accountId, backend.accounts.find(activity.sessionStore.getSessionToken()).id);
        Screen.click(home(), "Account");
        assertTrue(Screen.texts(Screen.dialogRoot()).toString(),
                Screen.texts(Screen.dialogRoot()).contains("Signed in as ann@example.com (google)"));
    }

    @Test
    public void reminderChangeIsPushed() throws Exception {
        String accountId = signIn("google", "ben@example.com");
        // A new account starts with the reminder off, so the wait below can only succeed through a
        // push from the app.
        assertFalse(backend.sync.of(accountId).studyProgress.optBoolean("enabled"));
        Screen.click(home(), "Menu");
        Screen.click(Screen.dialogRoot(), "Settings");
        Screen.click(Screen.dialogRoot(), "Daily study call");
        // The push runs in the background, so the backend is polled for up to 20 seconds instead
        // of being checked once.
        Screen.waitFor("the pushed reminder", 20000, () -> backend.sync.of(accountId).studyProgress.optBoolean("enabled"));
    }

    @Test
    public void serverDataIsPulledOnResume() throws Exception {
        String accountId = signIn("google", "cho@example.com");
        ReminderSettings settings = ReminderSettings.defaults();
        // Reminder settings with the flag on and 7 as the hour, which the test later expects to
        // see in activity.reminderSettings.
        JSONObject progress = CallConfigLoader.toJson(new ReminderSettings(true, settings.label, 7, 30, 0, 0L, 0L, 0L, 0L, 0,
                settings.days, 0L, settings.items, true, settings.extras));
        JSONArray lines = new JSONArray().put(new JSONObject().put("sessionId", "s1").put("lineId", "l1").put("speaker", "REN")
                .put("originalText", "お願いします").put("nativeLanguage", "ko").put("learningLanguage", "ja"));
        JSONArray memories = new JSONArray().put(new JSONObject().put("id", "m1").put("createdAtEpochMs", 5L)
                .put("topicTitle", "Pudding").put("keywords", new JSONArray().put("pudding")).put("userNote", "likes pudding"));
        // A "replace" record with a current updatedAtMs, carrying the progress, one bookmarked
        // line and one memory for the app to pull.
        backend.sync.put(accountId, new JSONObject().put("mode", "replace").put("updatedAtMs", System.currentTimeMillis())
                .put("studyProgress", progress).put("bookmarks", lines).put("memories", memories));
        // The app was away longer than the pull throttle.
        activity.syncManager.getPreferences().edit().putLong("last_pull_ms", 0L).commit();
        // Pausing and then resuming starts the pull; a last_pull_ms of 0 puts the last pull beyond
        // the throttle.
        controller.pause().resume();
        Screen.waitFor("the pulled lines", 20000, () -> !activity.studyStore.getItems().isEmpty());
        // The wait ends as soon as lines appear, so the sync thread is drained before the hour and
        // the memories are checked.
        syncIdle();
        assertEquals("お願いします", activity.studyStore.getItems().get(0).originalText);
        assertEquals(7, activity.reminderSettings.hour);
        // The pulled memory must land in the call session's review storage, not only in the sync
        // record.
        List<Candidate> pulled = activity.callSession.storage.loadReviews();
        assertEquals("likes pudding", pulled.get(0).userNote);
    }

    @Test
    public void signOutClearsSession() throws Exception {
        signIn("google", "dan@example.com");
        String token = activity.sessionStore.getSessionToken();
        Screen.click(home(), "Account");
        Screen.click(Screen.dialogRoot(), "Sign out");
        // Sign-out ends asynchronously, so the test waits for its toast; then both the local
        // session and the server token must be gone.
        Screen.waitFor("the sign-out", 20000, () -> "Signed out.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.sessionStore.hasSession());
        assertNull(backend.accounts.find(token));
    }

    @Test
    public void deleteAccountRemovesItEverywhereAndShowsLogin() throws Exception {
        String accountId = signIn("google", "eve@example.com");
        // Moves the stored reminder time off the defaults, so the check after deletion shows that
        // deletion reset it.
        activity.configLoader.withTime(6, 45);
        String token = activity.sessionStore.getSessionToken();
        Screen.click(home(), "Account");
        Screen.click(Screen.dialogRoot(), "Delete account");
        Screen.click(Screen.dialogRoot(), "Confirm");
        Screen.waitFor("the login screen", 20000, () -> Screen.dialogRoot() != null
                && Screen.find(Screen.dialogRoot(), "Sign in") != null);
        assertFalse(activity.sessionStore.hasSession());
        assertNull(backend.accounts.find(token));
        // A revision of 0 shows the server dropped the account's synced data.
        assertEquals(0, backend.sync.of(accountId).revision);
        assertEquals(ReminderSettings.defaults().hour, activity.configLoader.load().hour);
        assertFalse(activity.preferences.contains("setup_done"));
        // The same sign-in now makes a new account.
        Screen.click(Screen.dialogRoot(), "Sign in");
        // finishSignIn is called directly because the login screen is already showing after
        // deletion.
        assertNotEquals(accountId, finishSignIn("google", "eve@example.com"));
    }

    @Test
    public void redirectWithAnotherStateIsRefusedAndTheRealOneStillWorks() throws Exception {
        Screen.click(home(), "Account");
        Screen.click(Screen.dialogRoot(), "Sign in");
        Screen.click(Screen.dialogRoot(), "Continue with Google");
        // browse returns the app redirect without delivering it, so the test can change it first.
        Uri back = browse(startedUri(), "fay@example.com");
        // The count taken here proves that the changed redirect never reached the token exchange.
        int exchanges = count("POST /api/auth/exchange");
        // Keeps the real code but replaces the state value, which the app must refuse.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                back.buildUpon().clearQuery().appendQueryParameter("code", back.getQueryParameter("code"))
                        .appendQueryParameter("state", "forged").build()));
        Screen.waitFor("the refusal", 20000, () -> !activity.signingIn);
        assertFalse(activity.sessionStore.hasSession());
        assertEquals(exchanges, count("POST /api/auth/exchange"));
        // The real redirect may find the app closed meanwhile: it starts the screen anew.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup();
        activity = controller.get();
        Screen.waitFor("the session", 20000, () -> !activity.signingIn);
        assertTrue(activity.sessionStore.hasSession());
        // The code and its verifier work once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, back));
        Screen.waitFor("the replay", 20000, () -> !activity.signingIn);
        // Only the real redirect's exchange is counted, so the replay was refused before any
        // request.
        assertEquals(exchanges + 1, count("POST /api/auth/exchange"));
    }

    @Test
    public void switchingAccountDropsThePreviousOwnersMemories() throws Exception {
        String first = signIn("google", "gus@example.com");
        // Stores a memory locally and marks sync dirty so it is pushed under the first account.
        activity.callSession.storage.save(List.of(new Candidate("g1", 9L, "Trains", List.of("train"), "missed the train")));
        activity.syncManager.markDirty();
        Screen.waitFor("the pushed memory", 20000, () -> backend.sync.of(first).memories.length() == 1);
        Screen.click(home(), "Account");
        Screen.click(Screen.dialogRoot(), "Sign out");
        Screen.waitFor("the sign-out", 20000, () -> !activity.sessionStore.hasSession());
        // The same address with another provider must give a different account.
        String second = signIn("apple", "gus@example.com");
        assertNotEquals(first, second);
        // Local memories are cleared on the switch, the new account gets none, and the first
        // account keeps its one.
        assertTrue(activity.callSession.storage.loadReviews().isEmpty());
        assertEquals(0, backend.sync.of(second).memories.length());
        assertEquals(1, backend.sync.of(first).memories.length());
    }

    /** Signs in from the home screen's account sheet with the provider, as the learner with this address. */
    private String signIn(String provider, String email) throws Exception {
        Screen.click(home(), "Account");
        Screen.click(Screen.dialogRoot(), "Sign in");
        return finishSignIn(provider, email);
    }

    /**
     * Expects the login screen to be showing; any provider other than "google" picks the Apple
     * button.
     */
    private String finishSignIn(String provider, String email) throws Exception {
        Screen.click(Screen.dialogRoot(), "google".equals(provider) ? "Continue with Google" : "Continue with Apple");
        // The page the click opened is walked to its app redirect, which is delivered like a
        // browser returning to the app.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, browse(startedUri(), email)));
        Screen.waitFor("the session", 20000, () -> !activity.signingIn);
        // The latest toast text is the failure message, so a refused sign-in shows its reason.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), activity.sessionStore.hasSession());
        syncIdle();
        return activity.sessionStore.getSession().accountId;
    }

    /** The page the app asked the browser to open. */
    private static Uri startedUri() {
        // getNextStartedActivity takes the oldest unread started intent off the list, so each call
        // reads the next browser launch.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
    }

    /**
     * Follows the sign-in pages as the browser would, until they send it back to the app; on the
     * provider's page the learner signs in with this address.
     */
    private static Uri browse(Uri start, String email) throws Exception {
        String url = start.toString();
        while (true) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand so each hop can be inspected; any answer other than
            // 302 fails with that URL.
            connection.setInstanceFollowRedirects(false);
            assertEquals(url, 302, connection.getResponseCode());
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // The telteto: scheme marks the hop back to the app and ends the loop.
            if (location.startsWith("telteto:")) {
                return Uri.parse(location);
            }
            // Only the provider's authorize page gets login_hint, which picks the learner signing
            // in there.
            url = location.contains("/oauth/authorize")
                    ? location + "&login_hint=" + URLEncoder.encode(email, StandardCharsets.UTF_8) : location;
        }
    }

    /** Waits until the sync thread has nothing queued, then runs what it posted to the UI. */
    private void syncIdle() throws Exception {
        ((ExecutorService) activity.syncManager.executor).submit(() -> { }).get();
        // The condition is true at once, so this only gives the UI the step that Screen.waitFor
        // takes before it returns.
        Screen.waitFor("the UI", 1000, () -> true);
    }

    private View home() {
        // The decor view is the root for Screen lookups on the home screen.
        return activity.getWindow().getDecorView();
    }

    private static int count(String request) {
        // Locks backend while scanning its request log and counts exact "METHOD path" strings.
        synchronized (backend) {
            return (int) backend.requests.stream().filter(request::equals).count();
        }
    }
}

/*
 * Robolectric tests that drive MainActivity through its menu, its settings dialog, its link rows
 * and the reporting of a partner reply, against one stub backend started for the whole class. The
 * helpers chain clicks: menu taps "Menu" on the home window and then a row in the newest dialog,
 * and settings goes through the "Settings" row first. Effects are checked three ways: through
 * activity fields, through a second freshly launched activity that must read back what was saved,
 * and through the backend's request and report logs.
 */
package com.telteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import app.actions.MessageView;
import app.callflow.state.Scenario;
import app.callflow.state.Speaker;
import app.callflow.text.UiUtil;
import app.moderation.HistoryStore;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {
    /**
     * Shared by every test in the class, so its request and report logs keep growing; tests
     * compare against a size taken beforehand rather than against absolute counts.
     */
    private static Backend backend;

    @BeforeClass
    public static void backend() {
        backend = Backend.start();
    }

    private static MainActivity launch() {
        // setup() runs the activity through its lifecycle up to visible, so the home views exist
        // and can be clicked.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Opens the menu from home and taps one of its rows. */
    private static void menu(MainActivity activity, String row) {
        Screen.click(root(activity), "Menu");
        // The row is looked up in the dialog the Menu click just opened, which dialogRoot finds as
        // the newest showing dialog.
        Screen.click(Screen.dialogRoot(), row);
    }

    private static void settings(MainActivity activity, String row) {
        menu(activity, "Settings");
        // This click targets the settings dialog, which has replaced the menu as the newest
        // dialog.
        Screen.click(Screen.dialogRoot(), row);
    }

    @Test
    public void menuOpensEachScreen() {
        MainActivity activity = launch();
        Screen.click(root(activity), "Menu");
        // Only visible, non-empty TextViews are collected, so a row that is hidden counts as
        // absent.
        List<String> rows = Screen.texts(Screen.dialogRoot());
        // Memories, the practice phrase and sign-out show only when there is something to act on.
        assertFalse(rows.toString(), rows.contains("Memories") || rows.contains("Practice phrase") || rows.contains("Sign out"));
        // Each pair is a menu row and a text the dialog it opens must show; the call history title
        // is built by UiUtil.historyTitle from 0 and "en".
        String[][] screens = {{"Call history", UiUtil.historyTitle(0, "en")}, {"Ren's voice", "Ren's voice"},
                {"Settings", "Show pronunciation"}, {"Help", "Help"}};
        for (String[] screen : screens) {
            menu(activity, screen[0]);
            assertTrue(screen[0], Screen.texts(Screen.dialogRoot()).contains(screen[1]));
            // Dismissed so the next pass opens a fresh dialog from home instead of stacking
            // dialogs.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The plan status refresh asks the backend and takes the spinner away afterwards.
        int before = backend.requests.size();
        menu(activity, "Refresh plan status");
        // waitFor idles the main looper while the backend request runs on another thread, so the
        // spinner can be hidden; it fails after 5 seconds.
        Screen.waitFor("the status refresh", 5000, () -> activity.loadingView.getVisibility() == View.GONE);
        // The backend records each request as "METHOD path". Only the slice after 'before' is
        // searched, so requests from earlier tests cannot satisfy the check.
        assertTrue(backend.requests.subList(before, backend.requests.size()).contains("GET /api/billing/status"));
    }

    @Test
    public void settingsSwitchesAreSavedAndRead() {
        MainActivity activity = launch();
        settings(activity, "Show pronunciation");
        Screen.click(Screen.dialogRoot(), "Show native-language subtitles");
        // Read between the clicks so the check works whatever the saved reminder state was,
        // instead of assuming a default.
        boolean reminder = activity.configLoader.load().enabled;
        Screen.click(Screen.dialogRoot(), "Daily study call");
        // One click on each switch must leave both off.
        assertFalse(activity.pronunciationEnabled || activity.nativeSubtitlesEnabled);
        assertEquals(!reminder, activity.configLoader.load().enabled);
        // A new screen starts with the saved switches (the call screen's bubbles read these fields).
        MainActivity next = launch();
        assertFalse(next.pronunciationEnabled || next.nativeSubtitlesEnabled);
        assertEquals(!reminder, next.reminderSettings.enabled);
    }

    @Test
    public void languageChangesAreSavedAndRedrawHome() {
        MainActivity activity = launch();
        Scenario scene = (Scenario) Scenario.ALL.get(0);
        settings(activity, "Learning language");
        Screen.click(Screen.dialogRoot(), "Japanese");
        // The home screen labels the pair as "native → learning".
        assertTrue(Screen.texts(activity).contains("English \u2192 Japanese"));
        assertEquals("ja", activity.languagePair.learningLanguage);
        // The native language: home is titled in it, and the learning language stays.
        settings(activity, "My language");
        Screen.click(Screen.dialogRoot(), "Korean");
        assertEquals("ko", activity.getUiLanguage());
        // Home is redrawn in the new UI language, so the first scene's title is looked up in
        // Korean.
        assertTrue(Screen.texts(activity).contains(scene.getTitle("ko")));
        MainActivity next = launch();
        assertEquals("ko", next.getUiLanguage());
        assertEquals("ja", next.languagePair.learningLanguage);
    }

    @Test
    public void eachLinkFiresItsIntent() {
        MainActivity activity = launch();
        String[][] links = {{"Privacy policy", "https://app.example/privacy"}, {"Terms of use", "https://app.example/terms"},
                {"Refund policy", "https://app.example/refund"}, {"Contact us", "mailto:contact@app.example"}};
        for (String[] link : links) {
            settings(activity, link[0]);
            // Pops the oldest intent started and not yet checked; it is null when the row started
            // nothing, which the next assertion reports by row name.
            Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
            assertNotNull(link[0], intent);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void reportingAReplyHidesItAndLongPressShowsItAgain() throws Exception {
        // Set before the call starts; the fake microphone reads this value for every buffer, and 0
        // feeds silence.
        Screen.micLevel = 0;
        MainActivity activity = Screen.startCall((Scenario) Scenario.ALL.get(0));
        // Up to 25 seconds for a partner reply that is unplayed, has text and carries a
        // translation with a non-empty pronunciation; partner() may return null until then.
        Screen.waitFor("an annotated partner reply", 25000, () -> partner(activity) != null
                && partner(activity).translation != null && !partner(activity).translation.pronunciation().isEmpty());
        MessageView view = partner(activity);
        // The message key the backend must receive, built from the bubble's thread key and message
        // id.
        String key = HistoryStore.keyOf(view.threadKey, view.messageId);
        // A guest token the backend does not know: the upload is refused once, then sent with a new token.
        Context context = RuntimeEnvironment.getApplication();
        // Overwrites the stored identity with a token the stub does not know, so the first upload
        // is refused and the client must fetch a guest token and retry.
        Files.writeString(context.getFilesDir().toPath().resolve("telteto_billing_identity.json"),
                new JSONObject().put("userToken", "wkj_usr_unknownunknownunknownunknown").toString());
        int before = backend.reports.received.size();
        report(view, "Off-topic");
        Screen.waitFor("the off-topic report", 10000, () -> backend.reports.received.size() > before);
        JSONObject sent = backend.reports.received.get(before);
        assertEquals(key, sent.getString("messageKey"));
        assertEquals("off_topic", sent.getString("reason"));
        assertEquals("Feedback received. Thank you!", ShadowToast.getTextOfLatestToast());
        // An off-topic report leaves the reply text in place; only the severe reason below hides
        // it.
        assertEquals(view.message.reading, view.bodyView.getText().toString());
        assertTrue(backend.requests.contains("POST /api/billing/guest-token"));
        // A severe reason hides the reply.
        report(view, "Offensive or unsafe");
        // Waits for a second report past the snapshot; the first one sits at index 'before'.
        Screen.waitFor("the severe report", 10000, () -> backend.reports.received.size() > before + 1);
        Screen.waitFor("the reply to hide", 5000, () -> view.bodyView.getText().toString().startsWith("Hidden reply"));
        assertEquals("offensive_or_unsafe", backend.reports.received.get(before + 1).getString("reason"));
        assertEquals("Report sent and reply hidden.", ShadowToast.getTextOfLatestToast());
        // Long press on the hidden reply shows it again, also for a new screen.
        ((View) view.bodyView.getParent()).performLongClick();
        Screen.waitFor("the reply to show again", 5000, () -> view.bodyView.getText().toString().equals(view.message.reading));
        // A new HistoryStore reads only the stored state, so this checks that the unhide was saved
        // and not just drawn.
        assertFalse(new HistoryStore(context).isHidden(view.threadKey, view.messageId));
    }

    private static MessageView partner(MainActivity activity) {
        for (MessageView view : activity.messageViews) {
            // The first bubble not spoken by the user whose message is unplayed and has text;
            // returns null when none matches yet.
            if (view.role != Speaker.USER && view.message != null && !view.message.played && !view.message.reading.isEmpty()) {
                return view;
            }
        }
        return null;
    }

    private static void report(MessageView view, String reason) {
        ((View) view.bodyView.getParent()).performLongClick();
        Screen.click(Screen.dialogRoot(), "Report this reply");
        Screen.click(Screen.dialogRoot(), reason);
    }
}

/*
 * Robolectric tests for study material: memories kept from the learner's lines in finished calls,
 * partner lines saved as cards, and review rounds that unlock a bonus free call on the stub
 * backend. The helpers put the activity straight into states: callShowing publishes an ACTIVE call
 * under stateLock and emits it, finishCall adds the learner's lines and presses End call, and
 * saveLine saves a bubble through its long-press options. Results are read from the activity's
 * stores, from its storage files, and from the backend's account and realtime session records.
 */
package com.telteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import app.actions.ExpressionSaveTask;
import app.actions.MessageView;
import app.billing.BillingApi;
import app.call.Translation;
import app.callflow.config.Phrase;
import app.callflow.state.Call;
import app.callflow.state.CallState;
import app.callflow.state.CallUpdate;
import app.callflow.state.Line;
import app.callflow.state.Scenario;
import app.callflow.state.Speaker;
import app.callflow.state.CallSetup;
import app.callflow.text.UiUtil;
import app.memory.Candidate;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import stub.Accounts;
import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class StudyMaterialTest {
    /**
     * Started once for the class; tests take sizes or look up accounts beforehand rather than
     * assuming an empty backend.
     */
    static Backend backend;

    @BeforeClass
    public static void backend() {
        backend = Backend.start();
    }

    static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag and the microphone permission are in place
        // before the activity is built.
        app.getSharedPreferences("telteto_prefs", Context.MODE_PRIVATE).edit().putBoolean("setup_done", true).commit();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The call screen with the call running (what ConversationTask publishes once connected), showing these lines. */
    static void callShowing(MainActivity activity, String callId, Line... lines) {
        // Scenario and recordingName are set before showCallScreen; the call id given here also
        // becomes the recording name.
        activity.scenario = (Scenario) Scenario.ALL.get(0);
        activity.recordingName = callId;
        activity.showCallScreen();
        CallUpdate update;
        // Reset and the new call are applied under stateLock; the resulting update is emitted only
        // after the lock is released.
        synchronized (activity.callSession.stateLock) {
            activity.callSession.reset();
            activity.callSession.activeCall = new CallSetup(callId, "", "", "", 0L, activity.defaultLanguagePair, activity.scenario, false);
            // Choices are carried over from the current state, so memories already offered survive
            // the fake call.
            update = activity.callSession.publishState(new Call(CallState.ACTIVE, null, false, (List) Arrays.asList(lines), null,
                    activity.scenario, activity.callSession.state.choices, null, null));
        }
        activity.callSession.emitState(update);
    }

    /** A call in which the learner said these lines (as their moves add them), hung up with End call. */
    static void finishCall(MainActivity activity, String... said) {
        // The call id comes from the first line's hash, so at least one line is required, and two
        // calls that start with the same line share an id.
        callShowing(activity, "call-" + said[0].hashCode());
        // Added before the hang-up, which is what turns these lines into memories.
        activity.callSession.userLines.addAll(Arrays.asList(said));
        Screen.click(root(activity), activity.pick("End call", "通話を終了", "통화 종료", "结束通话"));
    }

    /** Long-presses the partner bubble showing this text and saves it from its text options. */
    static void saveLine(MainActivity activity, String text) {
        // The wait needs both the new item and an empty pendingMemoryKeys, so the background save
        // has fully finished before the caller goes on.
        int before = activity.studyStore.getItems().size();
        ((View) Screen.find(root(activity), text).getParent()).performLongClick();
        Screen.click(Screen.dialogRoot(), "Save line");
        Screen.waitFor("the line saved", 5000, () -> activity.studyStore.getItems().size() == before + 1
                && activity.pendingMemoryKeys.isEmpty());
    }

    static List<Phrase> cards(MainActivity activity) {
        List<Phrase> cards = new ArrayList<>();
        // Cards are read back from the config loader's saved items, not from the study store.
        for (Object item : activity.configLoader.load().items) {
            cards.add((Phrase) item);
        }
        return cards;
    }

    static String menuMemories(MainActivity activity) {
        return activity.pick("Memories", "メモリー", "기억", "记忆");
    }

    @Test
    public void memoriesOfPastCallsAreListedRemovedAndCleared() throws Exception {
        MainActivity activity = launch();
        finishCall(activity, "I would like two melon pans please");
        finishCall(activity, "Could you wrap the cake for a birthday");
        List<?> saved = activity.callSession.storage.loadReviews();
        // Each finished call leaves one memory, so two calls give two reviews.
        assertEquals(2, saved.size());

        Screen.click(root(activity), activity.pick("Menu", "メニュー", "메뉴", "菜单"));
        Screen.click(Screen.dialogRoot(), menuMemories(activity));
        List<String> sheet = Screen.texts(Screen.dialogRoot());
        assertTrue(sheet.toString(), sheet.contains("I would like two melon pans please"));
        assertTrue(sheet.toString(), sheet.contains("Could you wrap the cake for a birthday"));

        ((View) Screen.find(Screen.dialogRoot(), "I would like two melon pans please").getParent()).performClick();
        List<?> left = activity.callSession.storage.loadReviews();
        assertEquals(1, left.size());
        assertEquals("Could you wrap the cake for a birthday", ((Candidate) left.get(0)).userNote);
        assertEquals(1, activity.callSession.state.choices.size());

        Screen.click(root(activity), activity.pick("Menu", "メニュー", "메뉴", "菜单"));
        Screen.click(Screen.dialogRoot(), menuMemories(activity));
        // Clear all asks for confirmation, and only the confirm click deletes the storage file and
        // empties the choices.
        Screen.click(Screen.dialogRoot(), UiUtil.clearAllLabel(activity.getUiLanguage()));
        Screen.click(Screen.dialogRoot(), UiUtil.confirmLabel(activity.getUiLanguage()));
        assertFalse(Files.exists(activity.callSession.storage.file));
        assertTrue(activity.callSession.state.choices.isEmpty());
        Screen.click(root(activity), activity.pick("Menu", "メニュー", "메뉴", "菜单"));
        // With nothing left, the menu no longer offers Memories.
        assertNull(Screen.find(Screen.dialogRoot(), menuMemories(activity)));
    }

    @Test
    public void nextCallOnTheSceneIsToldAtMostThreeMemories() throws Exception {
        MainActivity first = launch();
        // Four calls give four memories; the next call may include only the three most recent, so
        // "1" must be absent.
        for (int i = 1; i <= 4; i++) {
            finishCall(first, "Pudding order number " + i + " please");
        }
        // Only realtime sessions opened after this index belong to the new call.
        int before = backend.realtime.sessions.size();
        MainActivity activity = Screen.startCall((Scenario) Scenario.ALL.get(0));
        Screen.waitFor("the memories in the call's instructions", 10000, () -> sentSince(before, "Pudding order number 4 please")
                && sentSince(before, "Pudding order number 3 please") && sentSince(before, "Pudding order number 2 please"));
        assertFalse(sentSince(before, "Pudding order number 1 please"));
        // Hung up so the running call does not carry into other tests.
        Screen.click(root(activity), activity.pick("End call", "通話を終了", "통화 종료", "结束通话"));
    }

    static boolean sentSince(int index, String text) {
        for (int i = index; i < backend.realtime.sessions.size(); i++) {
            // Matches the text anywhere in the session config's string form.
            if (backend.realtime.sessions.get(i).config.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onlyWhatTheLearnerAskedInTheirOwnLanguageIsNotKept() {
        MainActivity activity = launch();
        // Of the three lines, only "One pudding please" is kept; the short "ok" and the question
        // asked in the learner's own language are both dropped.
        finishCall(activity, "ok", "How do you say pudding in Japanese?", "One pudding please");
        List<?> saved = activity.callSession.storage.loadReviews();
        assertEquals(1, saved.size());
        assertEquals("One pudding please", ((Candidate) saved.get(0)).userNote);
    }

    @Test
    public void lineSavedFromCallIsListedWithItsCardAndCanBeRemoved() {
        MainActivity activity = launch();
        callShowing(activity, "call-saved", new Line("ren-1", Speaker.REN, "Welcome, what would you like?", false));
        saveLine(activity, "Welcome, what would you like?");
        List<Phrase> cards = cards(activity);
        assertEquals(1, cards.size());
        // A saved line's card id is "bm:" + call id + ":" + line id.
        assertEquals("bm:call-saved:ren-1", cards.get(0).id);
        assertEquals("Welcome, what would you like?", cards.get(0).phrase);

        // Kept before leaving the call screen, so the late translation below can still target this
        // bubble.
        MessageView bubble = activity.messageViews.get(0);
        activity.onBackPressed();
        Screen.click(root(activity), "Saved lines");
        assertNotNull(Screen.find(root(activity), "Saved lines (1)"));
        // A translation that comes after the save (ExpressionSaveTask, on the save executor) shows on the open list.
        activity.saveExecutor.execute(new ExpressionSaveTask(activity, bubble,
                new Translation("Bienvenue, que voulez-vous ?", "byen-vnu"), "", null, "", ""));
        // waitFor idles the main looper, so the task's result on the save executor can reach the
        // open list.
        Screen.waitFor("the translation on the list", 5000, () -> Screen.find(root(activity), "Bienvenue, que voulez-vous ?") != null);
        Screen.click(root(activity), "Welcome, what would you like?");
        Screen.click(Screen.dialogRoot(), "Remove");
        Screen.waitFor("the line removed", 5000, () -> activity.studyStore.getItems().isEmpty()
                && Screen.find(root(activity), "Welcome, what would you like?") == null);
        Screen.click(root(activity), UiUtil.closeLabel(activity.getUiLanguage()));
        // Closing the list returns home, which shows the first scene's title.
        assertNotNull(Screen.find(root(activity), ((Scenario) Scenario.ALL.get(0)).getTitle(activity.getUiLanguage())));
    }

    /** Signed in with today's free call used; two saved lines are due as review cards; the scene is tapped. */
    static MainActivity offeredReview(String... lines) throws Exception {
        // Signing in and using today's free call make the review offer appear when a scene is
        // tapped with cards due.
        MainActivity activity = launch();
        CallHistoryTest.signIn(activity);
        Accounts.Account account = backend.accounts.find(BillingApi.loadUserToken(activity));
        account.useCall();
        List<Line> shown = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            shown.add(new Line("ren-" + i, Speaker.REN, lines[i], false));
        }
        callShowing(activity, "call-review", shown.toArray(new Line[0]));
        for (String line : lines) {
            saveLine(activity, line);
        }
        activity.onBackPressed();
        // A second scene is used, so the tap starts a new call rather than reusing the first
        // scene's call screen.
        Scenario scene = (Scenario) Scenario.ALL.get(1);
        Screen.click(root(activity), scene.getTitle(activity.getUiLanguage()));
        Screen.waitFor("the review offer", 10000, () -> Screen.dialogRoot() != null
                && Screen.find(Screen.dialogRoot(), "Review for +1 call") != null);
        Screen.click(Screen.dialogRoot(), "Review for +1 call");
        return activity;
    }

    @Test
    public void reviewRoundAdvancesCardsAndUnlocksTheBonusCall() throws Exception {
        MainActivity activity = offeredReview("Here is your change.", "Anything else for you?");
        Accounts.Account account = backend.accounts.find(BillingApi.loadUserToken(activity));
        // The answer stays hidden until Show answer.
        assertNull(Screen.find(root(activity), "「Here is your change.」"));
        Screen.click(root(activity), "Show answer");
        assertNotNull(Screen.find(root(activity), "「Here is your change.」"));
        // "Again" sends the first card to the back of the queue, so it comes up again after the
        // second card.
        Screen.click(root(activity), "Again");
        Screen.click(root(activity), "Show answer");
        Screen.click(root(activity), "I know it");
        Screen.click(root(activity), "Show answer");
        assertNotNull(Screen.find(root(activity), "「Here is your change.」"));
        // The last answer waits for the stub to hand out a review ticket, so the bonus claim at
        // the end of the round has one.
        Screen.waitFor("the review ticket", 5000, () -> !account.reviewTicket.isEmpty());
        Screen.click(root(activity), "I know it");
        // After the round every card is at level 1, including the one answered "Again" first.
        for (Phrase card : cards(activity)) {
            assertEquals(card.phrase, 1, card.level);
        }
        Screen.waitFor("the bonus", 10000, () -> "Review complete! +1 free call unlocked".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(account.bonusUnlockedToday);
        // The stub counts the unlocked bonus call as used, taking the total to the base plus the
        // bonus maximum.
        Screen.waitFor("the bonus call", 10000, () -> account.freeUsedToday == Accounts.FREE_BASE_TOTAL + Accounts.FREE_BONUS_MAX);
        activity.endCall();
    }

    @Test
    public void bonusIsRefusedWhenTheFreeCallIsBackBeforeTheRoundEnds() throws Exception {
        MainActivity activity = offeredReview("Here is your receipt.");
        Accounts.Account account = backend.accounts.find(BillingApi.loadUserToken(activity));
        Screen.waitFor("the review ticket", 5000, () -> !account.reviewTicket.isEmpty());
        // Changed after the ticket is issued and before the last answer, so the claim at the end
        // of the round meets a changed account day and is refused.
        account.day = "";
        Screen.click(root(activity), "Show answer");
        Screen.click(root(activity), "I know it");
        Screen.waitFor("the refusal", 10000, () -> UiUtil.bonusNotGrantedMessage(activity.getUiLanguage())
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(account.bonusUnlockedToday);
        activity.endCall();
    }
}

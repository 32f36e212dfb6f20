/*
 * Checks the plans sheet, the paywall, purchase flows, restore and the subscription link against a
 * Backend started once for the class. launch() marks setup as done, builds MainActivity and
 * refreshes the plan status from the menu, then reads the user token from BillingApi. post() sends
 * that token, so quota spent through it is the same quota the app sees. Completed or pending
 * purchases are handed over through deliverPurchasesForTest. Results are read from toasts, from
 * backend request counts and from the account's remaining pass calls.
 */
package com.telteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import app.billing.BillingApi;
import app.callflow.state.Scenario;
import com.android.billingclient.api.Purchase;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stub.Accounts;
import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Shared by all tests in the class; holds accounts and the request log used by count().
     */
    private static Backend backend;
    private MainActivity activity;
    /**
     * Read after the status refresh; it is the identity that post() sends and that account() looks
     * up.
     */
    private String token;

    @BeforeClass
    public static void backend() {
        backend = Backend.start();
    }

    /** Launches the app (setup done); the menu's status refresh makes the backend know its guest identity. */
    private void launch() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("telteto_prefs", Context.MODE_PRIVATE).edit().putBoolean("setup_done", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.click(home(), "Menu");
        Screen.click(Screen.dialogRoot(), "Refresh plan status");
        // Hiding loadingView marks the end of the refresh, before the token is read.
        Screen.waitFor("the status refresh", 10000, () -> activity.loadingView.getVisibility() == View.GONE);
        token = BillingApi.loadUserToken(app);
        // Fails, showing the token, if the backend has no account for it.
        assertTrue(token, account() != null);
    }

    private View home() {
        return activity.getWindow().getDecorView();
    }

    private Accounts.Account account() {
        return backend.accounts.find(token);
    }

    private static int count(String request) {
        synchronized (backend) {
            return (int) backend.requests.stream().filter(request::equals).count();
        }
    }

    /** Calls the backend stand-in as the app's user would (the quota counts per identity). */
    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://backend.example" + path).openConnection();
        connection.setRequestMethod("POST");
        // Sends the app's own token, so calls made here use up that user's quota.
        connection.setRequestProperty("X-Telteto-User", token);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Reads the body below 400 and the error stream otherwise; both are parsed as JSON.
        return new JSONObject(new String((status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(),
                StandardCharsets.UTF_8));
    }

    private void useFreeCall() throws Exception {
        // The access check must grant the call, or the free call was not available.
        assertTrue(post("/api/realtime/access", new JSONObject().put("purpose", "voice_call")).optBoolean("ok"));
    }

    /** Uses today's free call, earns the review bonus and uses that call too. */
    private void useAllFreeCalls() throws Exception {
        useFreeCall();
        // The ticket from bonus/start goes back with 3 completed cards to earn one more call,
        // which the second useFreeCall spends.
        String ticket = post("/api/billing/bonus/start", new JSONObject()).getString("reviewTicket");
        assertTrue(post("/api/billing/bonus", new JSONObject().put("reviewTicket", ticket).put("completedCards", 3)).optBoolean("granted"));
        useFreeCall();
    }

    private List<String> openPlans() {
        Screen.click(home(), "Plans");
        // The sheet's visible texts in order; callers index into this list.
        return Screen.texts(Screen.dialogRoot());
    }

    @Test
    public void plansScreenShowsCardsPricesAndFreshStatus() throws Exception {
        launch();
        List<String> sheet = openPlans();
        // All three prices and all three purchase buttons must be on the sheet.
        assertTrue(sheet.toString(), sheet.contains("₩69,000") && sheet.contains("₩8,900") && sheet.contains("₩4,900"));
        assertTrue(sheet.toString(), sheet.contains("Start 7-Day Free Trial") && sheet.contains("Subscribe Monthly")
                && sheet.contains("Buy 30-Call Pass"));
        // Index 1 is the status line; a fresh identity has its free call left.
        assertTrue(sheet.toString(), sheet.get(1).startsWith("Free tier · 1 call left today"));
        activity.billingDialog.dismiss();
        // The quota used elsewhere shows when the sheet opens again: it refreshes the status from the backend.
        useFreeCall();
        Screen.click(home(), "Plans");
        // Reopening must show the refreshed status, which arrives asynchronously.
        Screen.waitFor("the refreshed status", 5000, () -> Screen.texts(Screen.dialogRoot()).get(1).startsWith("You've used today's free call."));
    }

    @Test
    public void buyingLaunchesFlowThatNeverCompletesAndGrantsNothing() {
        launch();
        int verified = count("POST /api/billing/verify-purchase");
        openPlans();
        Screen.click(Screen.dialogRoot(), "Buy 30-Call Pass");
        // The flow is recorded on the billing client, but no purchase result follows.
        Screen.waitFor("the purchase flow", 5000, () -> activity.billing.billingClient.launchedFlows.size() == 1);
        // Gives posted UI work a chance to run before checking that nothing was verified.
        Screen.waitFor("the UI", 500, () -> true);
        assertEquals(verified, count("POST /api/billing/verify-purchase"));
        assertFalse(activity.isPaidUser());
        assertFalse(account().isPaid());
        // Plus needs an account: a guest is asked to sign in first, and no flow starts.
        Screen.click(Screen.dialogRoot(), "Subscribe Monthly");
        // The sign-in options replace the sheet and the flow count stays at 1.
        assertTrue(Screen.texts(Screen.dialogRoot()).contains("Continue with Google"));
        assertEquals(1, activity.billing.billingClient.launchedFlows.size());
    }

    @Test
    public void restoreFindsNothingToRestore() {
        launch();
        Screen.click(home(), "Menu");
        Screen.click(Screen.dialogRoot(), "Restore purchases");
        // A fresh guest has nothing to restore, and the toast says so.
        Screen.waitFor("the restore result", 5000,
                () -> "No active subscription or unused pass found to restore.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isPaidUser());
    }

    @Test
    public void manageOpensPlaySubscriptions() {
        launch();
        openPlans();
        Screen.click(Screen.dialogRoot(), "Manage subscription");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link points to Play's subscription page for this package.
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.telteto.app", intent.getDataString());
    }

    @Test
    public void usedFreeCallShowsPaywallWithReviewBonus() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        useFreeCall();
        // Taps the first scenario by its English title to start a call.
        Screen.click(home(), Scenario.ALL.get(0).getTitle("en"));
        Screen.waitFor("the paywall", 10000, () -> Screen.dialogRoot() != null
                && Screen.texts(Screen.dialogRoot()).contains("You've used today's free call"));
        List<String> paywall = Screen.texts(Screen.dialogRoot());
        assertTrue(paywall.toString(), paywall.contains("Review for +1 call") && paywall.contains("Maybe later"));
        // With the review bonus still unused, the paywall offers the review and no plans.
        assertFalse(paywall.toString(), paywall.contains("See plans"));
    }

    /**
     * A pass purchase with the given token and state, in the JSON form Purchase parses.
     */
    private static Purchase pass(String token, int state) throws Exception {
        return new Purchase(new JSONObject().put("productId", "telteto_pass_30").put("purchaseToken", token)
                .put("purchaseState", state).toString(), "sig");
    }

    @Test
    public void pendingOrRepeatedPurchaseGrantsNothingMore() throws Exception {
        launch();
        int verified = count("POST /api/billing/verify-purchase");
        // This delivery must only give the pending notice and must send no verify request.
        m.c_2.deliverPurchasesForTest(0, List.of(pass("pending-token", 4)));
        Screen.waitFor("the pending notice", 5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Payment is pending"));
        assertEquals(verified, count("POST /api/billing/verify-purchase"));
        // This delivery is verified and activates the pass.
        m.c_2.deliverPurchasesForTest(0, List.of(pass("once-token", 1)));
        Screen.waitFor("the activation", 10000, () -> "30-Call Pass activated!".equals(ShadowToast.getTextOfLatestToast()));
        // Clears toasts so the repeated delivery can be shown to add none.
        ShadowToast.reset();
        m.c_2.deliverPurchasesForTest(0, List.of(pass("once-token", 1)));
        // The repeated token is still sent for verification, making two verify requests in this
        // test.
        Screen.waitFor("the second verification", 10000, () -> count("POST /api/billing/verify-purchase") == verified + 2);
        // Drains the activity's executor and then the UI, so any result of the second verification
        // has been shown.
        activity.executor.submit(() -> { }).get();
        Screen.waitFor("the UI", 500, () -> true);
        // The pass holds exactly PASS_CALLS and no toast appeared, so the repeat granted nothing.
        assertEquals(Accounts.PASS_CALLS, account().passRemaining);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paywallLeadsToPlansAndVerifiedPurchaseStartsTheScene() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        useAllFreeCalls();
        Scenario scene = Scenario.ALL.get(0);
        Screen.click(home(), scene.getTitle("en"));
        Screen.waitFor("the paywall", 10000, () -> Screen.dialogRoot() != null
                && Screen.texts(Screen.dialogRoot()).contains("See plans"));
        // Access requests so far, including the refused one, as a baseline for the restart.
        int refused = count("POST /api/realtime/access");
        Screen.click(Screen.dialogRoot(), "See plans");
        assertTrue(activity.billingDialog.isShowing());
        // The scene stopped by the paywall is remembered for after the purchase.
        assertEquals(scene, activity.pendingScenario);
        // Play hands over a completed pass purchase (test code only); the app has the backend verify it.
        int verified = count("POST /api/billing/verify-purchase");
        m.c_2.deliverPurchasesForTest(0, List.of(pass("pass-token-1", 1)));
        Screen.waitFor("the activation", 10000, () -> "30-Call Pass activated!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(verified + 1, count("POST /api/billing/verify-purchase"));
        assertTrue(activity.isPaidUser());
        // Activation closes the plans sheet.
        assertFalse(activity.billingDialog != null && activity.billingDialog.isShowing());
        // The scene the paywall stopped is started again, now on the pass.
        Screen.waitFor("the call start", 10000, () -> count("POST /api/realtime/access") > refused);
        // The restarted call uses one pass call.
        Screen.waitFor("the pass to be used", 10000, () -> account().passRemaining == Accounts.PASS_CALLS - 1);
    }
}

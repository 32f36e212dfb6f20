/*
 * Redraws the review screen for the card held in items[0], or finishes the session when that slot
 * is empty. The one-element arrays items, counter and flags are shared with ReviewClickListener,
 * which advances them and then calls run directly, so this runs on the click's UI thread. With a
 * card, it fills the text views and toggles the three panels from flags[0]. Without one, it starts
 * a BonusFetchTask on the executor when the billing state allows a free bonus. Otherwise it shows
 * a toast and moves on to the pending scenario or home.
 */
package app.actions;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telteto.app.MainActivity;

import app.billing.BillingStateStore;
import app.callflow.config.Phrase;
import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.callflow.state.Scenario;
import app.callflow.text.UiUtil;
import app.zalreren.ZalreRenNotifier;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class BonusStatusUpdater implements Runnable
{
    public final MainActivity activity;
    public final Phrase[] items;
    public final Button reviewButton;
    public final Button skipButton;
    public final TextView statusView;
    public final String ticket;
    public final int[] counter;
    public final Future bonusFuture;
    public final LinearLayout layout;
    public final Scenario pendingAction;
    public final LanguagePair onDone;
    public final int total;
    public final TextView nameView;
    public final TextView cardView;
    public final TextView quoteView;
    public final TextView detailView;
    public final TextView progressView;
    public final LinearLayout panelA;
    public final boolean[] flags;
    public final Button panelB;
    public final LinearLayout panelC;

    public BonusStatusUpdater(MainActivity ac, Phrase[] itemsRef, Button reviewBtn, Button skipBtn, TextView sv, String tk, int[] cnt, Future f, LinearLayout l, Scenario sc, LanguagePair lp, int totalVal, TextView nv, TextView cv, TextView qv, TextView dv, TextView pv, LinearLayout pa, boolean[] af, Button pb, LinearLayout pc)
    {
        this.activity = ac;
        this.items = itemsRef;
        this.reviewButton = reviewBtn;
        this.skipButton = skipBtn;
        this.statusView = sv;
        this.ticket = tk;
        this.counter = cnt;
        this.bonusFuture = f;
        this.layout = l;
        this.pendingAction = sc;
        this.onDone = lp;
        this.total = totalVal;
        this.nameView = nv;
        this.cardView = cv;
        this.quoteView = qv;
        this.detailView = dv;
        this.progressView = pv;
        this.panelA = pa;
        this.flags = af;
        this.panelB = pb;
        this.panelC = pc;
    }

    @Override
    public final void run()
    {
        Phrase card = this.items[0];
        // An empty slot means the review queue is used up. Both buttons are disabled so no further
        // review or skip can be clicked.
        if (card == null)
        {
            ZalreRenNotifier.refreshSchedule(this.activity, this.activity.reminderSettings);
            this.reviewButton.setEnabled(false);
            this.skipButton.setEnabled(false);
            BillingStateStore activity2 = this.activity.billingStore;
            // The bonus path needs a store, a state that allows the free bonus, and an executor
            // that has not been shut down. Failing any of these leads to the toast path below.
            if (activity2 != null && activity2.getState().canUnlockFreeBonus() && !this.activity.executor.isShutdown())
            {
                String L = Languages.normalizeLanguage(this.ticket);
                byte index = -1;
                // The hash codes only narrow the choice; the equals calls decide. So ja gives 0,
                // en gives 1 and ko gives 2, and every other language keeps -1 and gets the
                // default text.
                int i = L.hashCode();
                if (i != 3241)
                {
                    if (i != 3428)
                    {
                        if (i == 3383 && L.equals("ja"))
                        {
                            index = 0;
                        }
                    }
                    else if (L.equals("ko"))
                    {
                        index = 2;
                    }
                }
                else if (L.equals("en"))
                {
                    index = 1;
                }
                String sT;
                switch (index)
                {
                    case 0:
                        {
                            sT = "\u7279\u5178\u3092\u78ba\u8a8d\u4e2d\u2026";
                            break;
                        }
                    case 1:
                        {
                            sT = "Checking bonus\u2026";
                            break;
                        }
                    case 2:
                        {
                            sT = "\ubcf4\ub108\uc2a4 \uc801\ub9bd \uc911\u2026";
                            break;
                        }
                    default:
                        {
                            sT = "Checking bonus\u2026";
                            break;
                        }
                }

                MainActivity.applyText(this.statusView, sT);
                ExecutorService executor = this.activity.executor;
                // The completed count is read now and passed by value, so later changes to counter
                // do not reach the fetch.
                int completed = this.counter[0];
                executor.execute(new BonusFetchTask(this.activity, this.bonusFuture, completed, this.ticket, this.layout, this.pendingAction, this.onDone));
                return;
            }

            // Clearing pendingRow makes ReviewResultTask's row check fail, so a later bonus result
            // will not navigate away from wherever this path leads.
            this.activity.pendingRow = null;
            Toast.makeText(this.activity, UiUtil.bonusUnavailableMessage(this.ticket), 0).show();
            if (this.pendingAction != null)
            {
                this.activity.startScenario(this.pendingAction, this.onDone);
            }
            else
            {
                this.activity.openHome(false);
            }

        }
        else
        {
            String tagText = card.tag;
            String label = UiUtil.reviewProgressPrefix(this.ticket);
            // Progress shows the completed count against the total. For example, counter 3 and
            // total 10 give the prefix followed by 3/10.
            MainActivity.applyText(this.statusView, label + this.counter[0] + "/" + this.total);
            // An empty tag is replaced with a fixed fallback label so the name view does not show
            // an empty string.
            if (tagText.isEmpty())
            {
                tagText = "TELTETO";
            }

            MainActivity.applyText(this.nameView, tagText);
            MainActivity.applyText(this.cardView, card.meaning);
            MainActivity.applyText(this.quoteView, "\u300c" + card.phrase + "\u300d");
            MainActivity.applyOptionalText(this.detailView, card.note);
            // The card level is shown out of 4, so level 2 reads 2/4.
            label = (new StringBuilder()).append(card.level).append("/4").toString();
            MainActivity.applyText(this.progressView, label);
            // Visibility 0 is VISIBLE and 8 is GONE. With flags[0] true, panels A and C show and B
            // is hidden; with false it is the reverse.
            this.panelA.setVisibility(this.flags[0] ? 0 : 8);
            this.panelB.setVisibility(this.flags[0] ? 8 : 0);
            this.panelC.setVisibility(this.flags[0] ? 0 : 8);
        }

    }
}

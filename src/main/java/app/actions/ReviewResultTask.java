/*
 * UI-thread task with two jobs, chosen by which constructor built it. The untyped fields ticket,
 * result, pending and callback are cast back to the types that constructor took. Kind 0 shows the
 * outcome of a bonus request from BonusFetchTask. It refreshes the main view and picks a localized
 * message, and if the review screen that asked is still showing, it leaves that screen for the
 * pending scenario or home. Kind 1 takes an array of voices and starts a MainTasks job on the
 * executor for the first one, with handlers that deliver its result.
 */
package app.actions;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telteto.app.MainActivity;

import app.billing.BillingStatus;
import app.callflow.state.LanguagePair;
import app.callflow.state.MapPutHelper;
import app.callflow.state.Scenario;
import app.callflow.text.UiUtil;
import app.voice.VoicePicker;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ReviewResultTask implements Runnable
{
    public final int kind;
    public final MainActivity activity;
    public final LinearLayout container;
    public final Object result;
    public final Object ticket;
    public final Object pending;
    public final Object callback;

    public ReviewResultTask(MainActivity activity, BillingStatus billingStatus, String ticket, LinearLayout container, Scenario pendingAction, LanguagePair onDone)
    {
        this.kind = 0;
        this.activity = activity;
        this.result = billingStatus;
        this.ticket = ticket;
        this.container = container;
        this.pending = pendingAction;
        this.callback = onDone;
    }

    public ReviewResultTask(MainActivity activity, String[] result, LinearLayout container, LinearLayout ticket, TextView pending, VoicePicker callback)
    {
        this.kind = 1;
        this.activity = activity;
        this.result = result;
        this.container = container;
        this.ticket = ticket;
        this.pending = pending;
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        LinearLayout row = this.container;
        switch (this.kind)
        {
            case 0:
                {
                    BillingStatus status = (BillingStatus)this.result;
                    String language = (String)this.ticket;
                    Scenario scenario = (Scenario)this.pending;
                    LanguagePair pair = (LanguagePair)this.callback;
                    MainActivity act = this.activity;
                    // Nothing is shown once the activity is finishing or destroyed.
                    if (!act.isFinishing() && !act.isDestroyed())
                    {
                        act.refreshMainView();
                        // granted is stored as 1 or 0 so it can also choose the toast length
                        // below.
                        int granted = status.trial() ? 1 : 0;
                        String message = status.message();
                        if (granted != 0)
                        {
                            // There are twelve language codes, each paired with its success
                            // message, and the loop below must match this count.
                            Map.Entry[] entries = {new AbstractMap.SimpleImmutableEntry<>("ko",
                                    "\ubcf5\uc2b5 \uc644\ub8cc! \ubb34\ub8cc \ud1b5\ud654 +1\ud68c \uc5f4\ub838\uc5b4\uc694"),
                                    new AbstractMap.SimpleImmutableEntry<>("en",
                                    "Review complete! +1 free call unlocked"),
                                    new AbstractMap.SimpleImmutableEntry<>("ja",
                                    "\u5fa9\u7fd2\u5b8c\u4e86\uff01\u7121\u6599\u901a\u8a71 +1\u56de\u30a2\u30f3\u30ed\u30c3\u30af"),
                                    new AbstractMap.SimpleImmutableEntry<>("zh",
                                    "\u590d\u4e60\u5b8c\u6210\uff01\u89e3\u9501 +1 \u6b21\u514d\u8d39\u901a\u8bdd"),
                                    new AbstractMap.SimpleImmutableEntry<>("es",
                                    "\u00a1Repaso listo! +1 llamada gratis desbloqueada"),
                                    new AbstractMap.SimpleImmutableEntry<>("fr",
                                    "R\u00e9vision termin\u00e9e ! +1 appel gratuit d\u00e9bloqu\u00e9"),
                                    new AbstractMap.SimpleImmutableEntry<>("de",
                                    "Fertig! +1 Gratis-Gespr\u00e4ch freigeschaltet"),
                                    new AbstractMap.SimpleImmutableEntry<>("pt",
                                    "Revis\u00e3o conclu\u00edda! +1 chamada gr\u00e1tis liberada"),
                                    new AbstractMap.SimpleImmutableEntry<>("it",
                                    "Ripasso fatto! +1 chiamata gratis sbloccata"),
                                    new AbstractMap.SimpleImmutableEntry<>("ru",
                                    "\u0413\u043e\u0442\u043e\u0432\u043e! \u041e\u0442\u043a\u0440\u044b\u0442 +1 \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u044b\u0439 \u0437\u0432\u043e\u043d\u043e\u043a"),
                                    new AbstractMap.SimpleImmutableEntry<>("vi",
                                    "\u00d4n xong! M\u1edf kh\u00f3a +1 l\u01b0\u1ee3t g\u1ecdi mi\u1ec5n ph\u00ed"),
                                    new AbstractMap.SimpleImmutableEntry<>("id", "Selesai! +1 panggilan gratis terbuka")};
                            HashMap map = new HashMap<>(12);
                            for (int i = 0; i < 12; i++)
                            {
                                Map.Entry entry = entries[i];
                                Object key = entry.getKey();
                                // A non-null return from putEntry is treated as a duplicate key
                                // and aborts with IllegalArgumentException instead of overwriting
                                // the earlier entry.
                                if (MapPutHelper.putEntry(key, entry, map, key) != null)
                                {
                                    throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
                                }
                            }
                            // localize picks the entry for the requested language from the
                            // read-only map.
                            message = UiUtil.localize(language, Collections.unmodifiableMap(map));
                        }
                        else if (MainActivity.isBlank(message))
                        {
                            message = UiUtil.bonusUnavailableMessage(language);
                        }

                        // Navigation happens only if this task's row is still the pending row and
                        // still attached to the content container. A row that was cleared or
                        // replaced means the screen has already moved on.
                        if (act.pendingRow == row && row.getParent() == act.contentContainer)
                        {
                            act.pendingRow = null;
                            // When the activity is not resumed, it goes home without a toast.
                            if (!act.resumed)
                            {
                                act.openHome(false);
                            }
                            else
                            {
                                // granted ^ 1 maps success to 0 (LENGTH_SHORT) and failure to 1
                                // (LENGTH_LONG), so failure messages stay on screen longer.
                                Toast.makeText(act, message, granted ^ 1).show();
                                if (scenario != null)
                                {
                                    act.startScenario(scenario, pair);
                                }
                                else
                                {
                                    act.openHome(false);
                                }
                            }
                        }
                        else if (act.resumed && granted != 0)
                        {
                            Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    return;
                }
            default:
                {
                    String[] voices = (String[])this.result;
                    LinearLayout layout = (LinearLayout)this.ticket;
                    TextView view = (TextView)this.pending;
                    VoicePicker picker = (VoicePicker)this.callback;
                    // voices must hold at least one entry, since its first entry is the voice that
                    // is requested.
                    String voice = voices[0];
                    MainActivity act = this.activity;
                    SampleResultHandler handler = new SampleResultHandler(act, row, voice, voices);
                    ViewUpdateConsumer rowTask = new ViewUpdateConsumer(act, layout, view, picker, 2);
                    ExecutorService executor = act.executor;
                    // With a shut-down executor the request is dropped and no view is updated.
                    if (!executor.isShutdown())
                    {
                        Context applicationContext = act.getApplicationContext();
                        executor.execute(new MainTasks(act, applicationContext, voice, handler, rowTask, 0));
                    }
                    return;
                }
        }
    }
}

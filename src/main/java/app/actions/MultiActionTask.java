/*
 * Runs one of three jobs chosen by kind, each unpacking its Object fields by cast. Kind 0 adds or
 * removes a saved study item, updates the matching reminder config and posts follow-ups to the UI
 * thread. Kind 1 reports the result of deleting a call recording with a localized toast and
 * refreshes the shown record. Any other kind finishes a purchase: it clears the loading state,
 * toasts a localized activation message, dismisses the billing dialog and resumes a scenario that
 * was waiting.
 */
package app.actions;

import android.app.Dialog;
import android.widget.Button;
import android.widget.Toast;

import com.telteto.app.MainActivity;

import app.billing.BillingManager;
import app.billing.BillingSnapshot;
import app.callflow.config.ReminderSettings;
import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.callflow.state.MapPutHelper;
import app.callflow.state.Scenario;
import app.callflow.text.UiUtil;
import app.zalreren.CallConfigLoader;
import app.zalreren.ZalreRenNotifier;
import app.core.TaskHolder;
import app.study.MemoryItem;
import app.calls.CallRecord;
import app.sync.SyncManager;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MultiActionTask implements Runnable
{
    /**
     * Picks the branch in run and so fixes which concrete types the other fields must hold,
     * because run casts them without checks.
     */
    public final int kind;
    public final Object activity;
    /**
     * A flag whose meaning depends on kind: for kind 0 true means remove the item, for kind 1 it
     * picks the success text, and otherwise false stops the task before any message.
     */
    public final boolean callRecording;
    public final Object target;
    /**
     * Holds a String for kind 0 and the purchase branch, and a Dialog array for kind 1 whose first
     * slot is read and may be null.
     */
    public final Serializable dialogs;
    public final Object extra;
    
    /**
     * Builds the kind 0 task: s becomes one of the reminder's values and s2 goes to the completion
     * callback.
     */
    public MultiActionTask(final MainActivity activity, final boolean callRecording, final MemoryItem memoryItem, final String s, final String s2) {
        super();
        this.kind = 0;
        this.activity = activity;
        this.callRecording = callRecording;
        this.target = memoryItem;
        this.dialogs = s;
        this.extra = s2;
    }
    
    /**
     * Callers must pass objects that match the casts run makes for the chosen kind, or run throws
     * ClassCastException.
     */
    public MultiActionTask(final Object activity, final Object target, final boolean callRecording, final Serializable dialogs, final Object extra, final int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.callRecording = callRecording;
        this.dialogs = dialogs;
        this.extra = extra;
    }
    
    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                // In this branch activity holds the BillingManager and target the BillingSnapshot,
                // whatever the field names suggest.
                final BillingManager billingManager = (BillingManager)this.activity;
                final BillingSnapshot billingSnapshot = (BillingSnapshot)this.target;
                final boolean callRecording = this.callRecording;
                final String s = (String)this.dialogs;
                final String s2 = (String)this.extra;
                // A closed manager or a missing callback handler ends the task without touching
                // the UI.
                if (billingManager.closed) {
                    return;
                }
                final TaskHolder holder = billingManager.callbackHandler;
                if (holder == null) {
                    return;
                }
                final MainActivity mainActivity = (MainActivity)holder.target;
                // Loading is cleared before the checks below, so the spinner stops even when no
                // message follows.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    mainActivity.setLoading(false);
                }
                // Nothing more happens when the flag is false or the snapshot reports a trial.
                if (!callRecording || billingSnapshot.trial()) {
                    return;
                }
                final Map.Entry[] entries;
                // Product type "inapp" selects the first table of 12 language-keyed messages; any
                // other value, including null, selects the second.
                if ("inapp".equals(s)) {
                    entries = new Map.Entry[] { new AbstractMap.SimpleImmutableEntry<>("ko", "\uc2e4\uc804 30\ud68c \ud328\uc2a4\uac00 \uc801\uc6a9\ub418\uc5c8\uc2b5\ub2c8\ub2e4!"), new AbstractMap.SimpleImmutableEntry<>("en", "30-Call Pass activated!"), new AbstractMap.SimpleImmutableEntry<>("ja", "\u5b9f\u622630\u56de\u30d1\u30b9\u304c\u9069\u7528\u3055\u308c\u307e\u3057\u305f\uff01"), new AbstractMap.SimpleImmutableEntry<>("zh", "\u5b9e\u6218 30 \u6b21\u901a\u8bdd\u5361\u5df2\u6fc0\u6d3b\uff01"), new AbstractMap.SimpleImmutableEntry<>("es", "\u00a1Pase de 30 llamadas activado!"), new AbstractMap.SimpleImmutableEntry<>("fr", "Pass 30 appels activ\u00e9 !"), new AbstractMap.SimpleImmutableEntry<>("de", "30er-Gespr\u00e4chspass aktiviert!"), new AbstractMap.SimpleImmutableEntry<>("pt", "Passe de 30 chamadas ativado!"), new AbstractMap.SimpleImmutableEntry<>("it", "Pass 30 chiamate attivato!"), new AbstractMap.SimpleImmutableEntry<>("ru", "\u041f\u0430\u043a\u0435\u0442 \u043d\u0430 30 \u0437\u0432\u043e\u043d\u043a\u043e\u0432 \u0430\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u043d!"), new AbstractMap.SimpleImmutableEntry<>("vi", "\u0110\u00e3 k\u00edch ho\u1ea1t G\u00f3i 30 l\u01b0\u1ee3t g\u1ecdi!"), new AbstractMap.SimpleImmutableEntry<>("id", "Paket 30 Panggilan diaktifkan!") };
                }
                else {
                    entries = new Map.Entry[] { new AbstractMap.SimpleImmutableEntry<>("ko", "\ub8e8\ubaa8 \ud50c\ub7ec\uc2a4\uac00 \ud65c\uc131\ud654\ub418\uc5c8\uc2b5\ub2c8\ub2e4!"), new AbstractMap.SimpleImmutableEntry<>("en", "LUMO Plus is now active!"), new AbstractMap.SimpleImmutableEntry<>("ja", "LUMO PLUS\u304c\u6709\u52b9\u306b\u306a\u308a\u307e\u3057\u305f\uff01"), new AbstractMap.SimpleImmutableEntry<>("zh", "LUMO Plus \u4f1a\u5458\u5df2\u6fc0\u6d3b\uff01"), new AbstractMap.SimpleImmutableEntry<>("es", "\u00a1LUMO Plus activado!"), new AbstractMap.SimpleImmutableEntry<>("fr", "LUMO Plus est activ\u00e9 !"), new AbstractMap.SimpleImmutableEntry<>("de", "LUMO Plus ist jetzt aktiv!"), new AbstractMap.SimpleImmutableEntry<>("pt", "LUMO Plus ativado!"), new AbstractMap.SimpleImmutableEntry<>("it", "LUMO Plus attivo!"), new AbstractMap.SimpleImmutableEntry<>("ru", "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 LUMO Plus \u0430\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u0430!"), new AbstractMap.SimpleImmutableEntry<>("vi", "LUMO Plus \u0111\u00e3 \u0111\u01b0\u1ee3c k\u00edch ho\u1ea1t!"), new AbstractMap.SimpleImmutableEntry<>("id", "LUMO Plus sekarang aktif!") };
                }
                // build the language map, rejecting duplicate keys
                final HashMap map = new HashMap<>(12);
                // The bound 12 matches the entry count of both tables, so a language added to a
                // table needs this bound raised as well.
                for (int i = 0; i < 12; i++) {
                    final Map.Entry entry = entries[i];
                    final Object key = entry.getKey();
                    if (MapPutHelper.putEntry(key, entry, map, key) != null) {
                        throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
                    }
                }
                // The unmodifiable view keeps UiUtil.localize from changing the table; s2 is
                // passed with it to pick the message.
                final String message = UiUtil.localize(s2, Collections.unmodifiableMap(map));
                final MainActivity owner = (MainActivity)billingManager.callbackHandler.target;
                if (!owner.isFinishing() && !owner.isDestroyed()) {
                    owner.setLoading(false);
                    final Dialog dialog = owner.billingDialog;
                    // Nulling the field after dismissal drops the reference to the closed dialog.
                    if (dialog != null && dialog.isShowing()) {
                        owner.billingDialog.dismiss();
                        owner.billingDialog = null;
                    }
                    if (!MainActivity.isBlank(message)) {
                        Toast.makeText(owner, message, Toast.LENGTH_SHORT).show();
                    }
                    // The pending scenario and pair are taken and cleared together, so each is
                    // used at most once, whether or not it is started.
                    final Scenario scenario = owner.pendingScenario;
                    final LanguagePair languagePair = owner.pendingPair;
                    owner.pendingScenario = null;
                    owner.pendingPair = null;
                    // The scenario starts only when the session has no callId value; otherwise it
                    // is dropped, since the fields were already cleared.
                    if (scenario != null && !MainActivity.hasValue(owner.callSession.state.callId)) {
                        owner.startScenario(scenario, languagePair);
                    }
                }
                break;
            }
            case 1: {
                // Kind 1 expects a MainActivity, a Button, a Dialog array and a CallRecord, in
                // field order.
                final MainActivity mainActivity = (MainActivity)this.activity;
                final Button button = (Button)this.target;
                final boolean callRecording2 = this.callRecording;
                final Dialog[] array = (Dialog[])this.dialogs;
                final CallRecord callRecord = (CallRecord)this.extra;
                // A finishing or destroyed activity gets no toast and no refresh, and the button
                // is not re-enabled.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                button.setEnabled(true);
                // Normalized codes "ja", "ko" and "zh" get their own text and every other language
                // falls back to English; the flag chooses the success or the failure text.
                final String normalizeLanguage = Languages.normalizeLanguage(mainActivity.getUiLanguage());
                String str = null;
                Label_0241: {
                    if (callRecording2) {
                        switch (normalizeLanguage) {
                            case "ja": {
                                str = "\u901a\u8a71\u306e\u9332\u97f3\u3092\u524a\u9664\u3057\u307e\u3057\u305f\u3002";
                                break Label_0241;
                            }
                            case "ko": {
                                str = "\ud1b5\ud654 \ub179\uc74c\uc744 \uc0ad\uc81c\ud588\uc5b4\uc694.";
                                break Label_0241;
                            }
                            case "zh": {
                                str = "\u5df2\u5220\u9664\u901a\u8bdd\u5f55\u97f3\u3002";
                                break Label_0241;
                            }
                            default: {
                                str = "Call recording deleted.";
                                break Label_0241;
                            }
                        }
                    }
                    switch (normalizeLanguage) {
                        case "ja": {
                            str = "\u9332\u97f3\u3092\u524a\u9664\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u901a\u4fe1\u72b6\u6cc1\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\u3002";
                            break;
                        }
                        case "ko": {
                            str = "\ud1b5\ud654 \ub179\uc74c\uc744 \uc0ad\uc81c\ud558\uc9c0 \ubabb\ud588\uc5b4\uc694. \ub124\ud2b8\uc6cc\ud06c \uc5f0\uacb0\uc744 \ud655\uc778\ud574 \uc8fc\uc138\uc694.";
                            break;
                        }
                        case "zh": {
                            str = "\u672a\u80fd\u5220\u9664\u901a\u8bdd\u5f55\u97f3\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u3002";
                            break;
                        }
                        default: {
                            str = "Could not delete the recording.";
                            break;
                        }
                    }
                }
                Toast.makeText(mainActivity, str, Toast.LENGTH_SHORT).show();
                // Only success closes the dialog and reloads the record, so after a failure the
                // open view stays as it was with its button enabled again.
                if (callRecording2) {
                    if (array[0] != null) {
                        array[0].dismiss();
                    }
                    // The record is looked up again by id so the view shows what is stored now; if
                    // it is no longer found, nothing is shown.
                    final CallRecord refreshed = mainActivity.callRepository.findRecord(callRecord.id);
                    if (refreshed != null) {
                        mainActivity.showCallRecord(refreshed);
                        break;
                    }
                    break;
                }
                break;
            }
            case 0: {
                final MainActivity mainActivity2 = (MainActivity)this.activity;
                // Kind 0 expects a MainActivity, a MemoryItem and two Strings, in field order.
                final MemoryItem memoryItem = (MemoryItem)this.target;
                final boolean callRecording3 = this.callRecording;
                final String s5 = (String)this.dialogs;
                final String s6 = (String)this.extra;
                // failures are reported on the UI thread; the completion callback always runs
                try {
                    // True removes the item by its session and line ids; false stores it and then
                    // registers a reminder for it.
                    if (callRecording3) {
                        mainActivity2.studyStore.remove(memoryItem.sessionId, memoryItem.lineId);
                    }
                    else {
                        mainActivity2.studyStore.add(memoryItem);
                        final CallConfigLoader loader = mainActivity2.configLoader;
                        // Key example: sessionId "g" and lineId "7" give "bm:g:7".
                        final String key = "bm:" + memoryItem.sessionId + ":" + memoryItem.lineId;
                        final long now = System.currentTimeMillis();
                        final ReminderSettings reminder;
                        // Load, update and save run under the shared CallConfigLoader.LOCK, so
                        // another writer holding the same lock cannot slip in between the load and
                        // the save.
                        synchronized (CallConfigLoader.LOCK) {
                            reminder = UiUtil.withReminder(loader.load(), key, memoryItem.originalText, memoryItem.pronunciation, memoryItem.translation, s5, memoryItem.sceneTitle, memoryItem.pair, now);
                            loader.save(reminder);
                        }
                        // Scheduling and the UI update use the reminder settings just saved, after
                        // the lock has been released.
                        ZalreRenNotifier.refreshSchedule(mainActivity2, reminder);
                        mainActivity2.runOnUiThread(new MainActionRunnable(mainActivity2, reminder, 0));
                    }
                    // Both the remove and the add paths mark sync state dirty and refresh the
                    // saved items.
                    final SyncManager syncManager = mainActivity2.syncManager;
                    if (syncManager != null) {
                        syncManager.markDirty();
                    }
                    mainActivity2.refreshSavedItems();
                }
                catch (final RuntimeException ex) {
                    mainActivity2.runOnUiThread(new MainActivityTask(mainActivity2, 22));
                }
                finally {
                    mainActivity2.runOnUiThread(new ItemActionRunnable(mainActivity2, s6, 2));
                }
            }
        }
    }
}

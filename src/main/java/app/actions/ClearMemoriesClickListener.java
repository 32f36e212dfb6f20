/*
 * Handles the two button taps around deleting saved memories. In mode 0 the payload is a
 * Candidate: the tap dismisses the dialog in the shared one-slot array, drops that candidate's
 * entries from the MemoryStore under its global lock, republishes the call state with reviews
 * reloaded from storage, and marks the sync manager dirty. In any other mode the payload is a
 * language code: the tap dismisses the current dialog and opens a localized confirmation whose
 * confirm action is a MainActivityTask.
 */
package app.actions;

import android.app.Dialog;
import android.view.View;

import com.telteto.app.MainActivity;

import app.callflow.dialog.AppUtil;
import app.callflow.state.CallSession;
import app.callflow.state.CallUpdate;
import app.callflow.text.UiUtil;
import app.memory.Candidate;
import app.util.IdPredicate;
import app.memory.MemorySnapshot;
import app.memory.MemoryStore;
import app.sync.SyncManager;

import java.util.ArrayList;
import java.util.Map;

public final class ClearMemoriesClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * Shared holder whose first slot is the dialog to close on tap; that slot can still be null
     * when the listener fires, so each branch checks it.
     */
    public final Dialog[] dialogs;
    /**
     * Typed by mode: a Candidate in mode 0, a language code String otherwise; a mismatched mode
     * and payload fails with ClassCastException at the cast.
     */
    public final Object payload;

    public ClearMemoriesClickListener(MainActivity activity, Dialog[] dialogs, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialogs = dialogs;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                Dialog[] dialogs = this.dialogs;
                Candidate candidate = (Candidate) this.payload;
                // Only slot 0 is read, and it is dismissed before any store or state work starts.
                Dialog dialog = dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                CallSession session = mainActivity.callSession;
                String id = candidate.id;
                MemoryStore store = session.storage;
                // A null id skips the store edit entirely, but the state is still republished and
                // sync still marked dirty below.
                if (id != null) {
                    // Snapshot, filter and save happen as one step under MemoryStore.LOCK, so
                    // another writer that takes the same lock cannot save between this read and
                    // this write.
                    synchronized (MemoryStore.LOCK) {
                        MemorySnapshot snapshot = store.snapshot();
                        // When the snapshot is not ready nothing is saved and the item stays; the
                        // new ArrayList copy keeps the filter from changing the snapshot's own
                        // list.
                        if (snapshot.ready) {
                            ArrayList remaining = new ArrayList<>(snapshot.items);
                            // removeIf drops every entry the IdPredicate built from this id
                            // accepts, so several entries sharing the id all go; if none match,
                            // the unchanged list is saved back.
                            remaining.removeIf(new IdPredicate(0, id));
                            store.save(remaining);
                        }
                    }
                }
                CallUpdate update;
                // Every field of the current state is passed back unchanged except the reviews
                // argument, which is reread from storage so the published state shows the
                // deletion; building and publishing under stateLock keeps another update from
                // landing between reading session.state and publishing.
                synchronized (session.stateLock) {
                    update = session.publishState(CallSession.copyState(session.state, session.state.state,
                            session.state.speaker, session.state.muted, session.state.participants,
                            session.state.callId, session.storage.loadReviews(), session.state.prompt));
                }
                // The update is emitted only after stateLock has been released.
                session.emitState(update);
                SyncManager syncManager = mainActivity.syncManager;
                // With no SyncManager the dirty mark is skipped; the local deletion above has
                // already happened either way.
                if (syncManager != null) {
                    syncManager.markDirty();
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                Dialog[] dialogs = this.dialogs;
                // Here the payload is only a UI language code, used to pick each localized string.
                String language = (String) this.payload;
                Dialog dialog = dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Title and message both come from UiUtil.localize with maps over the same twelve
                // language codes; which entry a code outside the map gets depends on localize.
                String title = UiUtil.localize(language, Map.ofEntries(
                        Map.entry("ko",
                                "\uc800\uc7a5\ub41c \uae30\uc5b5\uc744 \ubaa8\ub450 \uc0ad\uc81c\ud560\uae4c\uc694?"),
                        Map.entry("en", "Clear all saved memories?"),
                        Map.entry("ja",
                                "\u4fdd\u5b58\u3055\u308c\u305f\u8a18\u61b6\u3092\u3059\u3079\u3066\u524a\u9664\u3057\u307e\u3059\u304b\uff1f"),
                        Map.entry("zh",
                                "\u786e\u5b9a\u6e05\u7a7a\u6240\u6709\u5df2\u4fdd\u5b58\u7684\u8bb0\u5fc6\u5417\uff1f"),
                        Map.entry("es", "\u00bfBorrar todos los recuerdos guardados?"),
                        Map.entry("fr", "Effacer tous les souvenirs enregistr\u00e9s ?"),
                        Map.entry("de", "Alle gespeicherten Erinnerungen l\u00f6schen?"),
                        Map.entry("pt", "Limpar todas as mem\u00f3rias salvas?"),
                        Map.entry("it", "Cancellare tutti i ricordi salvati?"),
                        Map.entry("ru",
                                "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0432\u043e\u0441\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f?"),
                        Map.entry("vi", "X\u00f3a to\u00e0n b\u1ed9 ghi nh\u1edb \u0111\u00e3 l\u01b0u?"),
                        Map.entry("id", "Hapus semua memori tersimpan?")));
                // The English entry says only on-device conversation memories are removed and the
                // account and passes stay; changes to this text should keep all twelve entries in
                // step.
                String message = UiUtil.localize(language, Map.ofEntries(
                        Map.entry("ko",
                                "\uae30\uae30\uc5d0 \uc800\uc7a5\ub41c \ub300\ud654 \uae30\uc5b5\ub9cc \uc0ad\uc81c\ub418\uba70, \uacc4\uc815\uacfc \ud1b5\ud654 \uc774\uc6a9\uad8c\uc740 \uadf8\ub300\ub85c \uc720\uc9c0\ub429\ub2c8\ub2e4."),
                        Map.entry("en",
                                "Only conversation memories stored on this device will be removed. Your account and passes remain unchanged."),
                        Map.entry("ja",
                                "\u7aef\u672b\u306b\u4fdd\u5b58\u3055\u308c\u305f\u4f1a\u8a71\u306e\u8a18\u61b6\u306e\u307f\u304c\u524a\u9664\u3055\u308c\u3001\u30a2\u30ab\u30a6\u30f3\u30c8\u3084\u5229\u7528\u6a29\u306f\u305d\u306e\u307e\u307e\u6b8b\u308a\u307e\u3059\u3002"),
                        Map.entry("zh",
                                "\u4ec5\u5220\u9664\u672c\u673a\u4fdd\u5b58\u7684\u5bf9\u8bdd\u8bb0\u5fc6\uff0c\u60a8\u7684\u8d26\u53f7\u548c\u901a\u8bdd\u6b21\u6570\u4e0d\u53d7\u5f71\u54cd\u3002"),
                        Map.entry("es",
                                "Solo se borrar\u00e1n los recuerdos guardados en este dispositivo. Tu cuenta y pases seguir\u00e1n intactos."),
                        Map.entry("fr",
                                "Seuls les souvenirs enregistr\u00e9s sur cet appareil seront supprim\u00e9s. Votre compte et vos passes restent intacts."),
                        Map.entry("de",
                                "Nur die auf diesem Ger\u00e4t gespeicherten Gespr\u00e4chserinnerungen werden gel\u00f6scht. Dein Konto und P\u00e4sse bleiben erhalten."),
                        Map.entry("pt",
                                "Apenas as mem\u00f3rias salvas neste aparelho ser\u00e3o removidas. Sua conta e passes permanecem intactos."),
                        Map.entry("it",
                                "Verranno rimossi solo i ricordi salvati su questo dispositivo. Account e pass restano invariati."),
                        Map.entry("ru",
                                "\u0411\u0443\u0434\u0443\u0442 \u0443\u0434\u0430\u043b\u0435\u043d\u044b \u0442\u043e\u043b\u044c\u043a\u043e \u0437\u0430\u043c\u0435\u0442\u043a\u0438 \u043e \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440\u0430\u0445 \u043d\u0430 \u044d\u0442\u043e\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435. \u0410\u043a\u043a\u0430\u0443\u043d\u0442 \u0438 \u043f\u0430\u043a\u0435\u0442\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u0441\u044f."),
                        Map.entry("vi",
                                "Ch\u1ec9 c\u00e1c ghi nh\u1edb h\u1ed9i tho\u1ea1i tr\u00ean thi\u1ebft b\u1ecb n\u00e0y b\u1ecb x\u00f3a. T\u00e0i kho\u1ea3n v\u00e0 v\u00e9 g\u1ecdi v\u1eabn \u0111\u01b0\u1ee3c gi\u1eef nguy\u00ean."),
                        Map.entry("id",
                                "Hanya memori percakapan di perangkat ini yang dihapus. Akun dan paket Anda tetap aman.")));
                // Clearing happens only through MainActivityTask mode 21, run when the user confirms.
                // Cancelling leaves memories untouched.
                AppUtil.showConfirmDialog(mainActivity, title, message, UiUtil.confirmLabel(language), true,
                        UiUtil.cancelLabel(language), new MainActivityTask(mainActivity, 21));
                return;
            }
        }
    }
}

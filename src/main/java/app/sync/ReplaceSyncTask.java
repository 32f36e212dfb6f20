/*
 * Runnable that uploads one call record, keeps it locally when the upload returns it, then pushes
 * the full sync state with the replace action and signals the callback. It stops early with no
 * callback when nobody is signed in, and an account switch runs the callback without saving the
 * call.
 */
package app.sync;

import android.content.Context;

import app.actions.MainActivityTask;

import app.callflow.dialog.AppUtil;

import app.calls.CallHistoryStore;

import app.calls.CallRecord;

/**
 * 통화 기록을 저장한 뒤 서버 상태를 교체(replace)하는 태스크.
 */
public final class ReplaceSyncTask implements Runnable {
    public final SyncManager sync;
    public final MainActivityTask callback;
    public final CallRecord call;
    public final long requestedAtMs;

    public ReplaceSyncTask(SyncManager m, MainActivityTask cb, CallRecord call, long ts) {
        this.sync = m;
        this.callback = cb;
        this.call = call;
        this.requestedAtMs = ts;
    }

    @Override
    public void run() {
        SyncManager m = sync;
        String accountId = m.currentAccountId();
        if (accountId == null) return;
        if (m.resetIfOwnerChanged(accountId)) {
            callback.run();
            return;
        }
        // The state push below runs even when this save fails, so settings, study lines and notes
        // still reach the server.
        SyncRecordResult saved = AppUtil.saveCall((Context) m.contextProvider, call);
        if (saved.ok) {
            CallRecord rec = saved.record;
            if (rec != null) {
                ((CallHistoryStore) m.memoryStore).save(rec);
                m.saveOwner(accountId);
            }
        }
        m.pushState(requestedAtMs, "replace", accountId);
        callback.run();
    }
}

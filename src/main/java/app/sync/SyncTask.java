/*
 * Runnable that picks a sync strategy by mode: mode 0 merges pending local changes or else pulls
 * at most every 15 seconds, any other mode always merges. Both first check the signed-in account
 * and let an owner change take over, since that path already pulled the new account's state.
 */
package app.sync;

import android.content.SharedPreferences;

import app.actions.ActivityAction;

/**
 * 동기화 태스크. mode 0은 주기적 풀, 그 외는 강제 병합.
 */
public final class SyncTask implements Runnable {
    public final int mode;
    public final SyncManager sync;
    public final ActivityAction callback;

    public SyncTask(SyncManager m, ActivityAction cb, int mode) {
        this.mode = mode;
        this.sync = m;
        this.callback = cb;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                SyncManager m = sync;
                String accountId = m.currentAccountId();
                if (accountId == null) return;
                if (m.resetIfOwnerChanged(accountId)) {
                    callback.run();
                    return;
                }
                SharedPreferences prefs = m.getPreferences();
                // 로컬 변경이 있으면 병합하고, 없으면 마지막 풀 이후 15초가 지났을 때만 서버 상태를 가져온다.
                if (prefs.getBoolean("local_dirty", false)) {
                    m.mergeFromCloud(accountId);
                    callback.run();
                    return;
                }
                long current = System.currentTimeMillis();
                long lastPullMs = prefs.getLong("last_pull_ms", 0L);
                // Example: last pull at 100000 ms and now 110000 ms gives 10000 < 15000, so
                // nothing runs; a missing last_pull_ms reads as 0 and lets the first pull through.
                if (current - lastPullMs < 15000L) return;
                // The callback fires only when pullState replaced local data.
                if (m.pullState(current, accountId)) {
                    callback.run();
                }
                return;
            }
            default: {
                SyncManager m = sync;
                String accountId = m.currentAccountId();
                if (accountId == null) return;
                // After a reset the state was just pulled, so merging is skipped, but the callback
                // still runs.
                if (!m.resetIfOwnerChanged(accountId)) {
                    m.mergeFromCloud(accountId);
                }
                callback.run();
                return;
            }
        }
    }
}

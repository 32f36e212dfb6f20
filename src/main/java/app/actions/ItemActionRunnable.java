/*
 * Performs one action on a chat item chosen by kind. Kind 0 replays the item whose id is given, or
 * falls back to the latest replay. Kind 1 opens the item, and any other kind hands it to
 * MainActivity.handleItem. The value is passed through unchanged in all cases.
 */
package app.actions;

import app.callflow.state.CallSession;

import com.telteto.app.MainActivity;

public final class ItemActionRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String value;

    public ItemActionRunnable(MainActivity mainActivity, String str, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.value = str;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                String replayId = this.value;
                // A null id, or one the session will not replay, switches to the newest replayable
                // entry instead.
                if (replayId == null || !this.activity.callSession.canReplay(replayId)) {
                    CallSession callSession = this.activity.callSession;
                    String latestReplayId;
                    // The latest id is read while holding the session's stateLock, so it comes
                    // from a consistent state.
                    synchronized (callSession.stateLock) {
                        latestReplayId = callSession.latestReplayId();
                    }
                    // When nothing can be replayed the action does nothing.
                    if (latestReplayId != null) {
                        callSession.replay(latestReplayId);
                    }
                    break;
                }
                this.activity.callSession.replay(replayId);
                break;
            }
            case 1:
                this.activity.openItem(this.value);
                break;
            default:
                MainActivity.handleItem(this.activity, this.value);
                break;
        }
    }
}

/*
 * Decides by mode whether a long press opens extra options: mode 0 for the active call, mode 1 for
 * the current practice prompt, any other mode for one message row. Each branch gives haptic
 * feedback and returns true only when it acts; otherwise it returns false, so the press is not
 * consumed.
 */
package app.actions;

import android.view.View;

import com.telteto.app.MainActivity;

import app.call.Practice;
import app.callflow.state.Call;
import app.callflow.state.CallState;
import app.callflow.state.Line;

public final class LongClickAction implements View.OnLongClickListener {
    public final int mode;
    public final Object target;

    public LongClickAction(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                Call call = mainActivity.callSession.state;
                // Requires an active call with a call id and no pending prompt; the options open
                // for the call id with an empty second text, followed by MainActivityTask mode 1.
                if (call.state == CallState.ACTIVE && !MainActivity.isBlank(call.callId) && MainActivity.isBlank(call.prompt)) {
                    view.performHapticFeedback(0);
                    mainActivity.showTextOptions(call.callId, "", new MainActivityTask(mainActivity, 1));
                    return true;
                }
                return false;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.target;
                if (mainActivity.currentPrompt != null && !MainActivity.isBlank(mainActivity.currentPrompt.phrase())) {
                    view.performHapticFeedback(0);
                    Practice practice = mainActivity.currentPrompt;
                    mainActivity.showTextOptions(practice.phrase(), practice.meaning(), new MainActivityTask(mainActivity, 3));
                    return true;
                }
                return false;
            }
            default: {
                MessageView holder = (MessageView) this.target;
                Line line = holder.message;
                // A missing line, one already played, or a blank reading breaks out to the final
                // false.
                if (line == null || line.played || MainActivity.isBlank(line.reading)) break;
                view.performHapticFeedback(0);
                holder.activity.onLineLongPress(holder);
                return true;
            }
        }
        return false;
    }
}

/*
 * Handles clicks on a message view in two modes. Type 0 makes the message current, rebinds every
 * message view and re-renders the call state. Any other type requests a translation of the
 * message's reading.
 */
package app.actions;

import android.view.View;

import app.callflow.state.Line;
import com.telteto.app.MainActivity;

import java.util.ArrayList;

public final class ItemClickListener implements View.OnClickListener {
    public final int type;
    public final MessageView holder;

    public ItemClickListener(MessageView holder, int type) {
        this.type = type;
        this.holder = holder;
    }

    @Override
	public final void onClick(View view) {
		switch (type) {
		case 0: {
            MessageView holder = this.holder;
            MainActivity mainActivity = holder.activity;
            // The id is stored before rebinding, so every bind call below already sees the new
            // selection.
            mainActivity.currentMessageId = holder.messageId;

            // Rebind every message so the new selection is shown.
            ArrayList<MessageView> views = mainActivity.messageViews;
            for (MessageView oldHolder : views) {
                Line message = oldHolder.message;
                // Views not yet bound to a message are skipped rather than rebound.
                if (message == null) {
                    continue;
                }
                oldHolder.bind(message);
            }

            MainActivity mainActivityFinal = holder.activity;
            mainActivityFinal.renderCall(mainActivityFinal.callSession.state);
            break;
        }
		default: {
            MessageView holder = this.holder;
            // holder.message is read without a null check, so this mode needs a bound message.
            MainActivity.requestTranslation(holder.activity, holder, holder.message.reading, true);
            break;
        }
		}
	}
}

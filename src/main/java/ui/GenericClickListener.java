/*
 * Click listener whose kind picks both the action and the type target must have. 0 dismisses a
 * Dialog, 1 toggles a Switch, and any other value runs a DialogActionTask for an ActivityHolder.
 */
package ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;

import com.telteto.app.MainActivity;

import app.holder.ActivityHolder;

import app.actions.DialogActionTask;

import app.callflow.text.SessionStore;

public final class GenericClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public GenericClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((Dialog) this.target).dismiss();
                break;
            case 1:
                ((Switch) this.target).toggle();
                break;
            default:
                ActivityHolder holder = (ActivityHolder) this.target;
                DialogActionTask task = new DialogActionTask(holder, 0);
                SessionStore store = ((MainActivity) holder.activity).sessionStore;
                // If there is no session store, the task runs at once. Only a store that has no
                // session sends it through runOrQueue.
                if (store != null && !store.hasSession()) {
                    holder.runOrQueue(task);
                } else {
                    task.run();
                }
                break;
        }
    }
}

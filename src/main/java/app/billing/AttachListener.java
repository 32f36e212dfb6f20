/*
 * Ties a dispatcher task's registration to a view's window attachment: attaching adds the task to
 * the owner's listeners only if absent and then runs it at once, and detaching removes it.
 */
package app.billing;

import android.view.View;

import app.moderation.TaskDispatcher;

public final class AttachListener implements View.OnAttachStateChangeListener {
    public final BillingManager owner;
    public final TaskDispatcher task;

    public AttachListener(BillingManager owner, TaskDispatcher task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        owner.listeners.addIfAbsent(task);
        task.run();
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        owner.listeners.remove(task);
    }
}

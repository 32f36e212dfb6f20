/*
 * Click listener that runs one stored Runnable when the view is clicked, with kind choosing
 * whether a null action is tolerated.
 */
package ui;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final java.lang.Runnable action;

    public RunnableClickListener(java.lang.Runnable runnable, int kind) {
        this.action = runnable;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 does nothing for a null action. Every other kind calls the action directly, which
        // throws on null.
        switch (this.kind) {
            case 0:
                java.lang.Runnable runnable = this.action;
                if (runnable != null) {
                    runnable.run();
                }
                break;
            default:
                this.action.run();
                break;
        }
    }
}

/*
 * Answers a yes-or-no check by mode: mode 0 reports whether the target Dialog is showing, and any
 * other mode treats the target as the MainActivity and is true only while it is resumed with a
 * call session whose state is not finished.
 */
package app.actions;

import android.app.Dialog;

import com.telteto.app.MainActivity;

import java.util.function.BooleanSupplier;

public final class ShowingSupplier implements BooleanSupplier {
    public final int mode;
    public final Object target;

    public ShowingSupplier(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.mode) {
            case 0: {
                return ((Dialog) this.target).isShowing();
            }
        }
        MainActivity mainActivity = (MainActivity) this.target;
        return mainActivity.resumed && mainActivity.callSession != null && !MainActivity.isFinishedState(mainActivity.callSession.state.state);
    }
}

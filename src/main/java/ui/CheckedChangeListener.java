/*
 * Forwards each checked-state change of a CompoundButton to a stored Consumer as a boxed boolean;
 * the button itself is not passed on.
 */
package ui;

import android.widget.CompoundButton;

import java.util.function.Consumer;

public final class CheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final Consumer listener;

    public CheckedChangeListener(Consumer consumer) {
        this.listener = consumer;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        this.listener.accept(value);
    }
}

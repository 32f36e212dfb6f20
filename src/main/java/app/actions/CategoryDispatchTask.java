/*
 * Runnable that passes one fixed report reason to a stored consumer, with an integer kind set at
 * construction choosing which reason.
 */
package app.actions;

import app.moderation.ReportReason;

import java.util.List;
import java.util.function.Consumer;

public final class CategoryDispatchTask implements Runnable {
    public final Consumer consumer;
    /**
     * 0 selects INACCURATE_LANGUAGE, 1 selects OFF_TOPIC, and any other value selects the default
     * branch.
     */
    public final int kind;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Consumer callback = this.consumer;
                ReportReason reason = ReportReason.INACCURATE_LANGUAGE;
                callback.accept(reason);
                return;
            }
            case 1: {
                Consumer callback = this.consumer;
                ReportReason reason = ReportReason.OFF_TOPIC;
                callback.accept(reason);
                return;
            }
            // Every kind other than 0 and 1, including negative values, falls through to
            // OFFENSIVE_OR_UNSAFE.
            default: {
                Consumer callback = this.consumer;
                ReportReason reason = ReportReason.OFFENSIVE_OR_UNSAFE;
                callback.accept(reason);
                return;
            }
        }
    }

    public CategoryDispatchTask(Consumer consumer, int kind) {
        this.kind = kind;
        this.consumer = consumer;
    }
}

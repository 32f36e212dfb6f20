/*
 * Supplies milliseconds: kind 0 reads wall-clock time, which can jump when the clock is set; other
 * kinds read time since boot, including sleep.
 */
package app.callflow.state;

import android.os.SystemClock;

import java.util.function.LongSupplier;

public final class ClockSource implements LongSupplier {
    public final int clockKind;

    public ClockSource(int clockKind) {
        this.clockKind = clockKind;
    }

    public final long getAsLong() {
        return switch (this.clockKind) {
            case 0 -> System.currentTimeMillis();
            default -> SystemClock.elapsedRealtime();
        };

    }
}

/*
 * Decrements by one with a floor of zero: 5 gives 4, while 0 and negatives give 0.
 */
package app.callflow.service;

import java.util.function.IntUnaryOperator;

public final class ClampedDecrement implements IntUnaryOperator {
    @Override public int applyAsInt(int value) {
        return Math.max(0, value - 1);
    }

}

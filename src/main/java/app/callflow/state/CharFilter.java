/*
 * Tests code points: allowDigits 0 accepts letters and digits, any other value accepts letters
 * only, so a nonzero flag rejects digits.
 */
package app.callflow.state;

import java.util.function.IntPredicate;

public final class CharFilter implements IntPredicate {
    public final int allowDigits;

    public CharFilter(int allowDigits) {
        this.allowDigits = allowDigits;
    }

    public final boolean test(int ch) {
        return switch (allowDigits) {
            case 0 -> Character.isLetterOrDigit(ch);
            default -> Character.isLetter(ch);
        };

    }
}

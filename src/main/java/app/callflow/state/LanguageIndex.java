/*
 * Groups a code list and three maps into one value object whose equals, hashCode and toString each
 * use all four fields in declaration order. Fields are assigned once in the constructor and never
 * reassigned.
 */
package app.callflow.state;

import java.util.List;

/**
 * Immutable value holding an ordered code list and three name maps.
 */
public final class LanguageIndex extends RecordBase {
    /**
     * The constructor stores the caller's list and maps without copying or null checks. A later
     * change made through the caller's references shows up in equals, hashCode and toString.
     */
    public final List codes;
    public final java.util.Map nativeNames;
    public final java.util.Map englishNames;
    public final java.util.Map koreanNames;

    public LanguageIndex(List codes, java.util.Map nativeNames, java.util.Map englishNames, java.util.Map koreanNames) {
        super();
        this.codes = codes;
        this.nativeNames = nativeNames;
        this.englishNames = englishNames;
        this.koreanNames = koreanNames;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof LanguageIndex && java.util.Objects.equals(this.codes, ((LanguageIndex) o).codes) && java.util.Objects.equals(this.nativeNames, ((LanguageIndex) o).nativeNames) && java.util.Objects.equals(this.englishNames, ((LanguageIndex) o).englishNames) && java.util.Objects.equals(this.koreanNames, ((LanguageIndex) o).koreanNames);
    }

    @Override
    public final int hashCode() {
        // Folds the fields left to right as h = h * 31 + next, with null counting as 0. For
        // example, hashes 1, 2, 0, 3 give ((1*31+2)*31+0)*31+3 = 31716.
        return ((((java.util.Objects.hashCode(this.codes) * 31 + java.util.Objects.hashCode(this.nativeNames)) * 31 + java.util.Objects.hashCode(this.englishNames)) * 31 + java.util.Objects.hashCode(this.koreanNames)));
    }

    @Override
    public final String toString() {
        final java.lang.Object[] values = new java.lang.Object[]{this.codes, this.nativeNames, this.englishNames, this.koreanNames};
        // Labels a to d stand for codes, nativeNames, englishNames and koreanNames in that order,
        // matching the values array by index.
        final java.lang.String[] names = "a;b;c;d".length() == 0 ? new java.lang.String[0] : "a;b;c;d".split(";");
        final java.lang.StringBuilder sb = new java.lang.StringBuilder();
        app.actions.MiscUtil.appendClassName(LanguageIndex.class, sb, "[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}

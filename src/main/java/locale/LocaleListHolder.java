package locale;

import android.os.LocaleList;

import java.util.Locale;

/**
 * Loading this class builds an android.os.LocaleList, which exists only from API level 24. On
 * earlier releases class initialization fails.
 */
public final class LocaleListHolder {
    // Builds an empty LocaleList when the class is loaded; the result is discarded.
    static {
        Locale[] locales = new Locale[0];
        new LocaleList(locales);
    }

    public LocaleListHolder() {
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof LocaleListHolder) {
            throw null;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        throw null;
    }

    @Override
    public final String toString() {
        throw null;
    }
}

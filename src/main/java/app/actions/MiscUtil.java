/*
 * Groups small stateless helpers for string building, layout creation, list accumulation and
 * hashing.
 */
package app.actions;

import android.widget.LinearLayout;

import com.telteto.app.MainActivity;

import java.util.ArrayList;
import java.util.Objects;

public abstract class MiscUtil
{
    /**
     * The string comes first: prefixed(5, "n=") gives "n=5".
     */
    public static String prefixed(final Object o, final String s) {
        return new StringBuilder(s).append(o).toString();
    }
    
    public static LinearLayout createLayout(final MainActivity mainActivity, final int n) {
        final LinearLayout linearLayout = new LinearLayout(mainActivity);
        // n goes straight to setOrientation, so it must be LinearLayout.HORIZONTAL (0) or VERTICAL
        // (1).
        linearLayout.setOrientation(n);
        return linearLayout;
    }
    
    public static StringBuilder appendClassName(final Class clazz, final StringBuilder sb, final String s) {
        sb.append(clazz.getSimpleName());
        return sb.append(s);
    }
    
    public static int addAndSum(int n, final int i, final Object o, final Object e, final ArrayList list) {
        // The null check comes first, so a null o throws before the list is changed.
        Objects.requireNonNull(o);
        list.add(e);
        n += i;
        return n;
    }
    
    public static int mixHash(final int n, final int n2, final String s) {
        // Objects.hashCode gives 0 for null, so mixHash(1, 31, null) is (0 + 1) * 31 = 31; large
        // products wrap on int overflow.
        return (Objects.hashCode(s) + n) * n2;
    }
}

// Stand-in for the androidx.core per-view unhandled-key-event state that AppUtil.dispatchUnhandledKeyEvent
// keeps in a view tag.
package app.keyevent;

import android.util.SparseArray;
import android.view.View;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class UnhandledKeyEventManager {
    public static final ArrayList registeredViews = new ArrayList();

    public WeakHashMap<View, Boolean> listenerViews;
    public SparseArray capturedKeys;
    public Reference lastDispatchedEvent;
}

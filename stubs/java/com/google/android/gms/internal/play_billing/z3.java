// Stand-in for the datatransport event payload type that app.event.Event carries; no member of it is called.
package com.google.android.gms.internal.play_billing;

public interface z3 {
}

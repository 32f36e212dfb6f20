// Stand-in for the protobuf-lite repeated-field list of the Play Billing library (AppUtil.parseRepeated adds
// parsed messages to it).
package com.google.android.gms.internal.play_billing;

public interface d2 {
    boolean add(Object element);
}

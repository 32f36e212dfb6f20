// Stand-in for the protobuf-lite message type of the Play Billing library; AppUtil.parseRepeated only creates
// instances through a w2 schema and adds them to a d2 list.
package com.google.android.gms.internal.play_billing;

public interface z1 {
}

// Stand-in for the protobuf-lite group-aware message schema of the Play Billing library: t parses a group
// up to endGroup and returns the offset after it (AppUtil.parseNested).
package com.google.android.gms.internal.play_billing;

public interface q2 extends w2 {
    int t(Object message, byte[] bytes, int offset, int limit, int endGroup, m1_2 registers) throws h2;
}

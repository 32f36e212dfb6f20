// Stand-in for the protobuf-lite decoder registers of the Play Billing library: the varint readers in AppUtil
// leave an int in a, a long in b, a parsed object in c, and count message nesting in d.
package com.google.android.gms.internal.play_billing;

public final class m1_2 {
    public int a;
    public long b;
    public Object c;
    public int d;
}

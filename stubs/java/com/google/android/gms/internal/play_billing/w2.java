// Stand-in for the protobuf-lite message schema of the Play Billing library, as AppUtil's decoders use it:
// f creates an empty message, b merges the bytes [offset, end) into it, c makes it immutable.
package com.google.android.gms.internal.play_billing;

public interface w2 {
    z1 f();

    void b(Object message, byte[] bytes, int offset, int end, m1_2 registers) throws h2;

    void c(Object message);
}

// Stand-in for the protobuf-lite immutable byte string of the Play Billing library: b is the empty one and
// j copies a slice of an array (AppUtil.readBytesField, AppUtil.parseField).
package com.google.android.gms.internal.play_billing;

import java.util.Arrays;

public final class p1_2 {
    public static final p1_2 b = new p1_2(new byte[0]);

    private final byte[] bytes;

    private p1_2(byte[] bytes) {
        this.bytes = bytes;
    }

    public static p1_2 j(byte[] source, int offset, int length) {
        return new p1_2(Arrays.copyOfRange(source, offset, offset + length));
    }

    @Override public boolean equals(Object o) {
        return o instanceof p1_2 && Arrays.equals(bytes, ((p1_2) o).bytes);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}

// Stand-in for the protobuf-lite unknown-field set of the Play Billing library: b creates an empty set and
// c records a field's tag and value (AppUtil.parseField).
package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;

public final class z2 {
    private final ArrayList<Integer> tags = new ArrayList<>();
    private final ArrayList<Object> values = new ArrayList<>();

    public static z2 b() {
        return new z2();
    }

    public void c(int tag, Object value) {
        tags.add(tag);
        values.add(value);
    }
}

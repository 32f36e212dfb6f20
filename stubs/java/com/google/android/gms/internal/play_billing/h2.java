// Stand-in for the protobuf-lite parse exception of the Play Billing library (InvalidProtocolBufferException
// role), thrown by AppUtil's protobuf decoders.
package com.google.android.gms.internal.play_billing;

import java.io.IOException;

public class h2 extends IOException {
    public h2(String message) {
        super(message);
    }
}

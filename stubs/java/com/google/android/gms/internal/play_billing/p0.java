// Stand-in for the Play Billing library object whose reference field AppUtil.compareAndSetOwner updates; no
// member of it is called.
package com.google.android.gms.internal.play_billing;

public final class p0 {
}

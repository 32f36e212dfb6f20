// Stand-in for the CallbackToFutureAdapter resolver of the Play Billing library: attach receives the
// completer and returns the tag that AppUtil.createFuture stores on it.
package app.async;

import com.google.android.gms.internal.play_billing.j4;

public interface ProtoMessageBuilder {
    Object attach(j4 completer) throws Exception;
}

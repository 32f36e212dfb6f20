// Stand-in for the GMS IClientTelemetryService proxy that TelemetryClient wraps around a service binder.
package app.telemetry;

import android.os.IBinder;
import android.os.IInterface;

public class ClientTelemetryStub implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public ClientTelemetryStub(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override public IBinder asBinder() {
        return remote;
    }
}

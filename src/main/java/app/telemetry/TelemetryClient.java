/*
 * Binder client for the client telemetry service, built on GmsClient. The base class connects
 * using the descriptor, start action and features returned here, and createServiceInterface turns
 * the bound IBinder into the stub the app calls. The logging options passed to the constructor are
 * kept in a public field.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import com.google.android.gms.internal.play_billing.n_2;

import app.connection.ConnectionCallbacks;

import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * 클라이언트 텔레메트리 서비스에 바인드하는 클라이언트.
 */
public final class TelemetryClient extends com.google.android.gms.common.internal.GmsClient {

    public final TelemetryLoggingOptions options;

    public TelemetryClient(Context context,
                           Looper looper,
                           n_2 clientSettings,
                           TelemetryLoggingOptions options,
                           ConnectionCallbacks connectionCallbacks,
                           ConnectionCallbacks connectionFailedCallbacks) {
        // Both callback objects go straight to the base class, along with the fixed integer
        // argument, unchanged.
        super(context,
                looper,
                270,
                clientSettings,
                connectionCallbacks,
                connectionFailedCallbacks);
        this.options = options;
    }

    @Override
    public int getMinApkVersion() {
        return 203400000;
    }

    @Override
    public IInterface createServiceInterface(IBinder binder) {
        // A null binder yields null rather than a stub.
        if (binder == null) {
            return null;
        }
        // 같은 프로세스면 로컬 인터페이스를 그대로 쓰고, 아니면 프록시를 만든다.
        IInterface i = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (i instanceof ClientTelemetryStub) {
            return (ClientTelemetryStub) i;
        }
        // This descriptor must stay identical to the one in the lookup above and in
        // getServiceDescriptor(), or local lookup and proxy disagree.
        return new ClientTelemetryStub(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    @Override
    public Feature[] getApiFeatures() {
        // Returns the shared TelemetryConstants array instead of building a new one per call.
        return TelemetryConstants.values;
    }

    @Override
    public Bundle getGetServiceRequestExtraArgs() {
        // A new empty Bundle per call, so no extra arguments go with the service request.
        return new Bundle();
    }

    @Override
    public String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public boolean getUseDynamicLookup() {
        // Tells the base class to use dynamic lookup when finding the service.
        return true;
    }
}

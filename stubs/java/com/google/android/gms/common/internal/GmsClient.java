// Stand-in for the GMS common GmsClient base that app.telemetry.TelemetryClient extends: it keeps what the
// client is built with, and subclasses describe the service (min APK version, binder wrapper, features,
// extra bundle, interface descriptor, start action, dynamic lookup).
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.internal.play_billing.n_2;

import app.connection.ConnectionCallbacks;
import com.google.android.gms.common.Feature;

public abstract class GmsClient {
    public final Context context;
    public final Looper looper;
    public final int serviceId;
    public final n_2 settings;
    public final ConnectionCallbacks connectedCallbacks;
    public final ConnectionCallbacks failedCallbacks;

    public GmsClient(Context context, Looper looper, int serviceId, n_2 settings, ConnectionCallbacks connectedCallbacks,
            ConnectionCallbacks failedCallbacks) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
        this.settings = settings;
        this.connectedCallbacks = connectedCallbacks;
        this.failedCallbacks = failedCallbacks;
    }

    public abstract int getMinApkVersion();

    public abstract IInterface createServiceInterface(IBinder binder);

    public abstract Feature[] getApiFeatures();

    public abstract Bundle getGetServiceRequestExtraArgs();

    public abstract String getServiceDescriptor();

    public abstract String getStartServiceAction();

    public abstract boolean getUseDynamicLookup();
}

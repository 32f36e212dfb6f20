// Stand-in for the datatransport uploader that app.voice.ImageTask's upload kind drives: executor runs its
// steps, callback is handed to the first step, context gives network state, listener hears about failed
// attempts, and dispatch sends one event (the attempt number counts from 0).
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.content.Context;

import dispatch.DispatchCallback;
import executor.ExecutorHandle;
import transport.TransportEvent;

public abstract class Uploader {
    public ExecutorHandle executor;
    public DispatchCallback callback;
    public Context context;
    public Listener listener;

    public abstract void dispatch(TransportEvent event, int attempt);

    public interface Listener {
        void i(TransportEvent event, int attempt, boolean success);
    }
}

// Stand-in for the library service that app.sync.SyncManager's factory role (get) builds from its parts; it
// keeps what it is built with.
package app.service;

import android.content.Context;

import app.cloud.CloudClient;
import app.executor.ExecutorHandle;
import app.store.LocalStore;
import app.store.TraceLogger;
import app.types.Parser;
import app.usage.Serializer;

import com.google.android.gms.internal.play_billing.n_2;

import java.util.concurrent.Executor;

public final class SyncService {
    public final Context context;
    public final CloudClient client;
    public final LocalStore store;
    public final n_2 settings;
    public final Executor executor;
    public final ExecutorHandle exec;
    public final Serializer serializer;
    public final Parser parser;
    public final TraceLogger logger;

    public SyncService(Context context, CloudClient client, LocalStore store, n_2 settings, Executor executor,
            ExecutorHandle exec, Serializer serializer, Parser parser, TraceLogger logger) {
        this.context = context;
        this.client = client;
        this.store = store;
        this.settings = settings;
        this.executor = executor;
        this.exec = exec;
        this.serializer = serializer;
        this.parser = parser;
        this.logger = logger;
    }
}

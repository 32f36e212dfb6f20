// One class with several roles, each with its own members.
// Play Billing role: the BillingFlowParams builder, n_2(3): c = obfuscated account id, d = product details
// params, e = subscription update params; a() builds the params (stand-in for the library's builder).
package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;

public class n_2 {
    public final int kind;
    public Object c;
    public Object d;
    public Object e;

    public n_2(int kind) {
        this.kind = kind;
    }

    // Library role built by app.core.TaskHolder's kind-13 provider: keeps the context and the two
    // collaborators it is built with.
    public n_2(android.content.Context context, e0.ActivityCallback callback, b0.ResultHolder resultHolder, int kind) {
        this.kind = kind;
        this.c = context;
        this.d = callback;
        this.e = resultHolder;
    }

    /** Builds the BillingFlowParams: one or more product details params, with the account id if set. */
    public m.g_2 a() {
        ArrayList params = (ArrayList) d;
        if (params == null || params.isEmpty()) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        return new m.g_2((String) c, params);
    }

    // Recording player role (MainActivity.audioPlayer, VoiceSampleManager.loader), built with n_2():
    // d = the lock, e = the MediaPlayer playing now, c = its key. play starts a file (onStart once it is
    // on its way; onEnd, through the Prepared/Completion/ErrorListener, when it ends or fails),
    // isPlaying(key) tells whether that key is playing, stop stops it, release drops a finished player.
    public n_2() {
        this(0);
        this.d = new Object();
    }

    public void play(String key, java.io.File file, Runnable onStart, Runnable onEnd) {
        stop();
        android.media.MediaPlayer player = new android.media.MediaPlayer();
        synchronized (d) {
            e = player;
            c = key;
        }
        try {
            player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setOnPreparedListener(new app.callflow.service.PreparedListener(this, player, onEnd));
            player.setOnCompletionListener(new app.callflow.service.CompletionListener(this, player, onEnd));
            player.setOnErrorListener(new app.callflow.service.ErrorListener(this, player, onEnd));
            player.setDataSource(file.getAbsolutePath());
            player.prepareAsync();
        } catch (Exception failure) {
            release(player);
            if (onEnd != null) onEnd.run();
            return;
        }
        if (onStart != null) onStart.run();
    }

    public boolean isPlaying(String key) {
        synchronized (d) {
            return e != null && c != null && c.equals(key);
        }
    }

    public void stop() {
        android.media.MediaPlayer player;
        synchronized (d) {
            player = (android.media.MediaPlayer) e;
            e = null;
            c = null;
        }
        if (player != null) {
            try {
                player.stop();
            } catch (RuntimeException ignored) {
            }
            player.release();
        }
    }

    /** The player finished or failed: it is released, and forgotten if it is still the current one. */
    public void release(android.media.MediaPlayer player) {
        synchronized (d) {
            if (e == player) {
                e = null;
                c = null;
            }
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
        }
    }

    // Sample-request listener role (SampleDownloader, SampleCallback, TaskDispatcher 2): built with
    // n_2(kind) and c = Consumer<Boolean> told when the request ends (true when the server was busy),
    // d = BiConsumer<String, Boolean> told when loading of a key starts or stops.
    public void requestEnded(boolean busy) {
        if (c instanceof java.util.function.Consumer) ((java.util.function.Consumer<Boolean>) c).accept(busy);
    }

    public void loadingChanged(String key, boolean loading) {
        if (d instanceof java.util.function.BiConsumer) ((java.util.function.BiConsumer<String, Boolean>) d).accept(key, loading);
    }

    // Library provider role (PortraitLoader.get, SyncManager.get): an n_2 handed out as a provider
    // provides itself.
    public Object get() {
        return this;
    }
}

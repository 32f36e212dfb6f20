package com.telteto.app.study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.moderation.TaskDispatcher;

/** Restores the reminder alarm after a reboot or an app update (TaskDispatcher kind 1). */
public final class StudyBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }
        // The settings file is read off the main thread; kind 1 finishes the pending result.
        new Thread(new TaskDispatcher(1, context, goAsync()), "telteto-boot-schedule").start();
    }
}

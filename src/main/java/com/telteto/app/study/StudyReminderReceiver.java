package com.telteto.app.study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.zalreren.ZalreRenNotifier;

/**
 * Receives the reminder alarms that ZalreRenNotifier arms (regular and snooze, told apart by
 * is_snooze) and the "In 10m" action of the call notification.
 */
public final class StudyReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.telteto.app.action.SNOOZE_10M".equals(intent.getAction())) {
            // Same order as the ringing screen's snooze: the notification goes, then the alarm is set.
            ZalreRenNotifier.cancelNotifications(context);
            ZalreRenNotifier.snoozeCall(context, 10);
            return;
        }
        // A snooze alarm rings even outside the reminder window; the regular one follows the alert.
        ZalreRenNotifier.scheduleZalreRen(context, intent.getBooleanExtra("is_snooze", false));
    }
}

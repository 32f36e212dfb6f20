/*
 * Builds and schedules a daily phone-call-style study reminder on Android. Each scheduling entry
 * point first makes sure both notification channels exist with text in the user's native language.
 * It then loads the reminder settings and computes an Alert from the settings, the language pair
 * and the current time. Depending on that Alert, it posts a full-screen call notification with
 * answer, snooze and change-time actions, and arms the next AlarmManager broadcast to
 * StudyReminderReceiver. Snooze state lives in two places: the "snooze_at_ms" preference and a
 * second alarm PendingIntent with its own request code. refreshSchedule and cancelSnooze keep the
 * two in step.
 */
package app.zalreren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.telteto.app.MainActivity;
import com.telteto.app.R;
import com.telteto.app.study.IncomingCallActivity;
import com.telteto.app.study.StudyReminderReceiver;

import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.actions.MiscUtil;
import app.callflow.config.Alert;
import app.callflow.config.ReminderSettings;
import app.callflow.dialog.AppUtil;
import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.callflow.state.MapPutHelper;
import app.callflow.text.UiUtil;

/**
 * Holds only static members, so callers use it as a namespace and never need an instance.
 */
public abstract class ZalreRenNotifier {

    /**
     * Android reads this as alternating off/on durations in milliseconds: start at once, vibrate
     * 700, pause 600, vibrate 700, pause 600. It is applied only when the daily-call channel is
     * first created.
     */
    public static final long[] vibrationPattern = {0L, 700L, 600L, 700L, 600L};

    private static final int REMINDER_NOTIFICATION_ID = 4101;
    public static final int NOTIFICATION_ID = 4102;
    /**
     * The regular and snooze alarms use different request codes, so each PendingIntent can be
     * replaced or cancelled without touching the other. createReminderIntent chooses between the
     * two codes.
     */
    private static final int ALARM_REQUEST_CODE = 4101;
    private static final int SNOOZE_ALARM_REQUEST_CODE = 4103;
    private static final int ANSWER_REQUEST_CODE = 4103;
    private static final int SNOOZE_REQUEST_CODE = 4104;
    private static final int EDIT_REQUEST_CODE = 4105;

    /**
     * Boolean extra on the alarm broadcast; it is true only for the alarm armed by snoozeCall or
     * by refreshSchedule resuming a snooze.
     */
    private static final String EXTRA_IS_SNOOZE = "is_snooze";
    private static final String EXTRA_AUTO_START_CALL = "auto_start_call";
    private static final String EXTRA_OPEN_CALL_TIME_PICKER = "open_call_time_picker";
    private static final String EXTRA_LAUNCH_TOKEN = "telteto_launch_token";
    /**
     * Action carried by the notification's snooze button broadcast. That intent carries no
     * EXTRA_IS_SNOOZE.
     */
    private static final String ACTION_SNOOZE = "com.telteto.app.action.SNOOZE_10M";

    /**
     * Creates or updates the study-nag and daily-call channels. A channel is rewritten only when
     * it is missing or its stored name or description differs from the localized text, so a change
     * of native language updates the labels. On an existing channel Android updates only name and
     * description, so sound and vibration take effect only on first creation.
     */
    public static void createNotificationChannels(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) return;
        String nativeLanguage = AppUtil.getNativeLanguage(context);
        // Twelve language entries; both loops below hard-code 12, so adding a language means
        // changing the loop bound and the map capacity too.
        Map.Entry[] studyChannelNames = {
            new AbstractMap.SimpleImmutableEntry<>("ko", "예습·복습 재촉 알림"),
            new AbstractMap.SimpleImmutableEntry<>("en", "Study & review reminders"),
            new AbstractMap.SimpleImmutableEntry<>("ja", "予習・復習リマインダー"),
            new AbstractMap.SimpleImmutableEntry<>("zh", "预习·复习提醒"),
            new AbstractMap.SimpleImmutableEntry<>("es", "Recordatorios de práctica y repaso"),
            new AbstractMap.SimpleImmutableEntry<>("fr", "Rappels de préparation et de révision"),
            new AbstractMap.SimpleImmutableEntry<>("de", "Lern- und Wiederholungserinnerungen"),
            new AbstractMap.SimpleImmutableEntry<>("pt", "Lembretes de prática e revisão"),
            new AbstractMap.SimpleImmutableEntry<>("it", "Promemoria di studio e ripasso"),
            new AbstractMap.SimpleImmutableEntry<>("ru", "Напоминания о подготовке и повторении"),
            new AbstractMap.SimpleImmutableEntry<>("vi", "Nhắc nhở học và ôn tập"),
            new AbstractMap.SimpleImmutableEntry<>("id", "Pengingat latihan & ulasan")};
        HashMap studyChannelNameMap = new HashMap<>(12);
        for (int i = 0; i < 12; i++) {
            Map.Entry entry = studyChannelNames[i];
            Object key = entry.getKey();
            // Each language key may appear only once
            if (MapPutHelper.putEntry(key, entry, studyChannelNameMap, key) != null) {
                throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
            }
        }
        String studyChannelName = UiUtil.localize(nativeLanguage, Collections.unmodifiableMap(studyChannelNameMap));
        Map.Entry[] studyChannelDescriptions = {
            new AbstractMap.SimpleImmutableEntry<>("ko", "복습이나 오늘 통화를 놓치면 WAKJA가 다시 알려드립니다."),
            new AbstractMap.SimpleImmutableEntry<>("en", "TELTETO nudges you when you miss a scheduled review or today's call."),
            new AbstractMap.SimpleImmutableEntry<>("ja", "定期復習や今日の通話を逃すと、WAKJAがお知らせします。"),
            new AbstractMap.SimpleImmutableEntry<>("zh", "错过复习或今天的通话时，TELTETO 会及时提醒你。"),
            new AbstractMap.SimpleImmutableEntry<>("es", "TELTETO te recuerda cuando te saltas un repaso o la llamada de hoy."),
            new AbstractMap.SimpleImmutableEntry<>("fr", "TELTETO vous rappelle les révisions ou l’appel du jour manqués."),
            new AbstractMap.SimpleImmutableEntry<>("de", "TELTETO erinnert dich an verpasste Wiederholungen oder das heutige Gespräch."),
            new AbstractMap.SimpleImmutableEntry<>("pt", "O TELTETO avisa quando você perde uma revisão ou a chamada de hoje."),
            new AbstractMap.SimpleImmutableEntry<>("it", "TELTETO ti avvisa se salti un ripasso o la chiamata di oggi."),
            new AbstractMap.SimpleImmutableEntry<>("ru", "TELTETO напомнит, если вы пропустите повторение или сегодняшний звонок."),
            new AbstractMap.SimpleImmutableEntry<>("vi", "TELTETO sẽ nhắc bạn khi bỏ lỡ buổi ôn tập hoặc cuộc gọi hôm nay."),
            new AbstractMap.SimpleImmutableEntry<>("id", "TELTETO mengingatkan saat kamu melewatkan ulasan atau panggilan hari ini.")};
        HashMap studyChannelDescriptionMap = new HashMap<>(12);
        for (int i = 0; i < 12; i++) {
            Map.Entry entry = studyChannelDescriptions[i];
            Object key = entry.getKey();
            // Same duplicate-key guard as for the names: a non-null result from putEntry aborts
            // channel setup with an exception.
            if (MapPutHelper.putEntry(key, entry, studyChannelDescriptionMap, key) != null) {
                throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
            }
        }
        String studyChannelDescription =
            UiUtil.localize(nativeLanguage, Collections.unmodifiableMap(studyChannelDescriptionMap));
        // getName returns a CharSequence, hence contentEquals. Both texts must match for the
        // existing channel to be left alone.
        NotificationChannel studyChannel = notificationManager.getNotificationChannel("telteto_study_nag");
        if (studyChannel == null
            || !studyChannelName.contentEquals(studyChannel.getName())
            || !studyChannelDescription.equals(studyChannel.getDescription())) {
            NotificationChannel channel = new NotificationChannel(
                "telteto_study_nag",
                studyChannelName,
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(studyChannelDescription);
            notificationManager.createNotificationChannel(channel);
        }
        String name;
        // Only "ko" and "ja" get their own text here; every other language, even one the study
        // channel localizes such as "es", falls back to English.
        switch (Languages.normalizeLanguage(nativeLanguage)) {
            case "ko": name = "매일 AI 전화 학습"; break;
            case "ja": name = "毎日のAI電話レッスン"; break;
            default: name = "Daily AI Phone Calls"; break;
        }
        String description;
        switch (Languages.normalizeLanguage(nativeLanguage)) {
            case "ko": description = "매일 정해진 시간에 전화 벨소리로 오늘의 1분 회화를 알려줍니다."; break;
            case "ja": description = "毎日決まった時間に着信で1分スピーキングをお知らせします。"; break;
            default: description = "Rings at your scheduled time every day to kick off a 1-minute call."; break;
        }
        // Returns early when the stored channel already matches, which skips the sound and
        // vibration setup below.
        NotificationChannel callChannel = notificationManager.getNotificationChannel("telteto_daily_call");
        if (callChannel != null
            && name.contentEquals(callChannel.getName())
            && description.equals(callChannel.getDescription())) return;
        callChannel = new NotificationChannel(
            "telteto_daily_call",
            name,
            NotificationManager.IMPORTANCE_HIGH
        );
        callChannel.setDescription(description);
        // A device may have no default ringtone. The null check then leaves the channel's default
        // sound in place instead of passing null.
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (ringtone != null) {
            callChannel.setSound(
                ringtone,
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
        }
        callChannel.enableVibration(true);
        callChannel.setVibrationPattern(vibrationPattern);
        callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(callChannel);
    }

    /**
     * Main scheduling entry point. forceNotify posts the call notification even when the computed
     * Alert does not ask for sound. The next regular alarm is armed whenever the reminder is
     * enabled and active, even if no notification could be posted.
     */
    public static void scheduleZalreRen(Context context, boolean forceNotify) {
        Context appContext = context.getApplicationContext();
        createNotificationChannels(appContext);
        // Any pending snooze is dropped before the settings are read, so running this replaces a
        // snooze with the regular schedule.
        cancelSnooze(appContext);
        ReminderSettings settings = new CallConfigLoader(appContext).load();
        boolean needsVisibleReminder = settings.enabled && settings.active;
        // Returning here arms no new alarm; an alarm that is already scheduled is not cancelled by
        // this path.
        if (!needsVisibleReminder) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        LanguagePair pair = AppUtil.resolveLanguagePair(appContext, settings);
        // alert.sound decides whether a ring is due now, and alert.nextRingMillis feeds
        // scheduleAlarm at the end.
        Alert alert = UiUtil.computeAlert(settings, pair, nowMs, ZoneId.systemDefault());
        boolean shouldPostReminder = forceNotify || alert.sound;
        // Posting also needs the app-level notification switch and, on Android 13 and later, the
        // runtime permission; either failing skips only the notification.
        if (shouldPostReminder && areNotificationsAllowed(appContext)) {
            NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                String nativeLanguage = pair.nativeLanguage;
                // FLAG_UPDATE_CURRENT refreshes extras on an existing PendingIntent with the same
                // request code. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
                // later.
                PendingIntent fullScreen = PendingIntent.getActivity(
                    appContext,
                    NOTIFICATION_ID,
                    new Intent(appContext, IncomingCallActivity.class)
                        .setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        ),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                // Opens MainActivity asking it to start the call at once. The launch token is read
                // from LaunchTokenStore when the notification is built, not when the button is
                // tapped.
                PendingIntent answer = PendingIntent.getActivity(
                    appContext,
                    ANSWER_REQUEST_CODE,
                    new Intent(appContext, MainActivity.class)
                        .setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        .putExtra(EXTRA_AUTO_START_CALL, true)
                        .putExtra(
                            EXTRA_LAUNCH_TOKEN,
                            new LaunchTokenStore(appContext).getToken()
                        ),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                PendingIntent snooze = PendingIntent.getBroadcast(
                    appContext,
                    SNOOZE_REQUEST_CODE,
                    new Intent(appContext, StudyReminderReceiver.class)
                        .setAction(ACTION_SNOOZE),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                // Same target as answer but with a distinct request code and a different extra.
                // This keeps the two PendingIntents apart, since extras alone do not distinguish
                // them.
                PendingIntent editTime = PendingIntent.getActivity(
                    appContext,
                    EDIT_REQUEST_CODE,
                    new Intent(appContext, MainActivity.class)
                        .setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        .putExtra(EXTRA_OPEN_CALL_TIME_PICKER, true)
                        .putExtra(
                            EXTRA_LAUNCH_TOKEN,
                            new LaunchTokenStore(appContext).getToken()
                        ),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                String languageName = Languages.nameIn(pair.learningLanguage, nativeLanguage);
                String titleLang = Languages.normalizeLanguage(nativeLanguage);
                // For native "ko" the title is the Korean label, then " · ", then the formatted
                // learning-language name; languages other than ko and ja use the English label.
                String title = (titleLang.equals("ko") ? "TELTETO 전화 학습"
                    : (titleLang.equals("ja") ? "TELTETO 電話レッスン" : "TELTETO Phone Call"))
                    + " · " + UiUtil.formatLanguageName(nativeLanguage, languageName);
                // The body depends on the due-card count from the Alert, settings.second and the
                // native language.
                String content = UiUtil.buildCallMessage(alert.dueCards, settings.second, nativeLanguage);
                Notification.Builder builder = new Notification.Builder(appContext, "telteto_daily_call")
                    .setSmallIcon(R.drawable.telteto_phone)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new Notification.BigTextStyle().bigText(content))
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setTimeoutAfter(45_000L)
                    .setContentIntent(fullScreen)
                    .setFullScreenIntent(fullScreen, true);
                String lang = Languages.normalizeLanguage(nativeLanguage);
                builder.addAction(
                    0, lang.equals("ko") ? "받기" : (lang.equals("ja") ? "出る" : "Answer"), answer
                );
                lang = Languages.normalizeLanguage(nativeLanguage);
                builder.addAction(
                    0, lang.equals("ko") ? "10분 뒤" : (lang.equals("ja") ? "10分後" : "In 10m"), snooze
                );
                lang = Languages.normalizeLanguage(nativeLanguage);
                builder.addAction(
                    0, lang.equals("ko") ? "시간 변경" : (lang.equals("ja") ? "時間変更" : "Change time"), editTime
                );
                // Posting under the fixed NOTIFICATION_ID replaces any earlier call notification
                // instead of stacking them.
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
        // Runs whether or not a notification was posted, so the daily chain continues while
        // notifications are blocked.
        scheduleAlarm(appContext, alert.nextRingMillis, false);
    }

    /**
     * Arms the reminder broadcast, using an exact alarm where allowed and an inexact one
     * otherwise; a snoozeAlarm call replaces only the snooze alarm.
     */
    public static void scheduleAlarm(Context context, long triggerAtMillis, boolean snoozeAlarm) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;
        // Keeps the alarm at least five seconds ahead: a trigger time already passed by 1000 ms
        // becomes now + 5000.
        long safeTriggerAt = Math.max(System.currentTimeMillis() + 5000L, triggerAtMillis);
        PendingIntent pendingIntent = createReminderIntent(context, snoozeAlarm);
        try {
            // From Android 12 exact alarms need special access, so canScheduleExactAlarms picks
            // between the exact and inexact calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTriggerAt, pendingIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTriggerAt, pendingIntent);
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTriggerAt, pendingIntent);
            }
        } catch (SecurityException ignored) {
            // Fall back to an inexact alarm when exact alarms are refused
            try {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTriggerAt, pendingIntent);
            } catch (SecurityException ignoredAgain) {
            }
        }
    }

    /**
     * Request code plus target component identify the PendingIntent, so the same call both arms
     * and cancels the matching alarm. Extras do not count toward that identity, and
     * FLAG_UPDATE_CURRENT rewrites them.
     */
    public static PendingIntent createReminderIntent(Context context, boolean snoozeAlarm) {
        return PendingIntent.getBroadcast(
            context,
            snoozeAlarm ? SNOOZE_ALARM_REQUEST_CODE : ALARM_REQUEST_CODE,
            new Intent(context, StudyReminderReceiver.class)
                .putExtra(EXTRA_IS_SNOOZE, snoozeAlarm),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    public static void snoozeCall(Context context, int minutes) {
        Context appContext = context.getApplicationContext();
        createNotificationChannels(appContext);
        long nowMs = System.currentTimeMillis();
        // Minutes below 1 are raised to 1; the int is widened by the long constant. Example:
        // minutes 10 gives now + 600000, minutes 0 gives now + 60000.
        long triggerAt = nowMs + Math.max(1, minutes) * 60_000L;
        // The stored time lets refreshSchedule re-arm this snooze instead of the regular ring
        // while it is still in the future.
        appContext.getApplicationContext()
            .getSharedPreferences("telteto_call_alarm_prefs", Context.MODE_PRIVATE)
            .edit()
            .putLong("snooze_at_ms", triggerAt)
            .apply();
        scheduleAlarm(appContext, triggerAt, true);
    }

    /**
     * True only when the notification manager exists and the user has left notifications on. On
     * Android 13 and later, POST_NOTIFICATIONS must also have been granted.
     */
    public static boolean areNotificationsAllowed(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null || !notificationManager.areNotificationsEnabled()) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reconciles notifications and alarms with the given settings; null falls back to
     * ReminderSettings.defaults().
     */
    public static void refreshSchedule(Context context, ReminderSettings settings) {
        Context appContext = context.getApplicationContext();
        createNotificationChannels(appContext);
        if (settings == null) {
            settings = ReminderSettings.defaults();
        }
        boolean active = settings.active;
        LanguagePair pair = AppUtil.resolveLanguagePair(appContext, settings);
        long nowMs = System.currentTimeMillis();
        Alert alert = UiUtil.computeAlert(
            settings,
            pair,
            nowMs,
            ZoneId.systemDefault()
        );
        boolean isWithinReminderWindow = alert.sound;
        NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
        // The check uses active but not enabled. A disabled but active reminder inside its window
        // keeps its notification, yet loses its alarms below.
        if (notificationManager != null && (!active || !isWithinReminderWindow)) {
            notificationManager.cancel(REMINDER_NOTIFICATION_ID);
            notificationManager.cancel(NOTIFICATION_ID);
        }
        // When in the window, a future snooze wins; outside it, or when the snooze time has
        // passed, the snooze is cleared and the regular ring is armed.
        if (settings.enabled && active) {
            if (!isWithinReminderWindow) {
                cancelSnooze(appContext);
            } else {
                // 0 is the default when no snooze is stored; it is never greater than nowMs, so it
                // falls through to cancelSnooze.
                long snoozeAt = appContext.getApplicationContext()
                    .getSharedPreferences("telteto_call_alarm_prefs", Context.MODE_PRIVATE)
                    .getLong("snooze_at_ms", 0);
                // A pending snooze takes precedence over the regular schedule
                if (snoozeAt > nowMs) {
                    scheduleAlarm(appContext, snoozeAt, true);
                    return;
                }
                cancelSnooze(appContext);
            }
            scheduleAlarm(appContext, alert.nextRingMillis, false);
            return;
        }
        // A disabled or inactive reminder clears the snooze record and cancels both the regular
        // and snooze alarms.
        cancelSnooze(appContext);
        AlarmManager alarmManager = appContext.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;
        alarmManager.cancel(createReminderIntent(appContext, false));
        alarmManager.cancel(createReminderIntent(appContext, true));
    }

    /**
     * Clears the stored snooze time, written asynchronously by apply, and cancels only the snooze
     * alarm. The regular alarm stays armed.
     */
    public static void cancelSnooze(Context context) {
        Context appContext = context.getApplicationContext();
        appContext.getApplicationContext()
            .getSharedPreferences("telteto_call_alarm_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("snooze_at_ms")
            .apply();
        AlarmManager alarmManager = appContext.getSystemService(AlarmManager.class);
        if (alarmManager != null) {
            alarmManager.cancel(createReminderIntent(appContext, true));
        }
    }

    /**
     * Removes both notification IDs, leaving every alarm in place, so a later alarm can post
     * again.
     */
    public static void cancelNotifications(Context context) {
        NotificationManager notificationManager =
            context.getApplicationContext().getSystemService(NotificationManager.class);
        if (notificationManager == null) return;
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.cancel(REMINDER_NOTIFICATION_ID);
    }
}

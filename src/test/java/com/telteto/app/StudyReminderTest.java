/*
 * Drives the daily study-call reminder end to end under Robolectric. The setup and settings sheets
 * in MainActivity save a ReminderSettings through CallConfigLoader and arm one AlarmManager alarm.
 * When that alarm fires it posts a call-category notification, and the buttons on
 * IncomingCallActivity snooze the call, reschedule it, change its time or answer it. Each check
 * reads state back through the shadows: the saved settings, the single scheduled alarm with its
 * trigger time compared against nextRing, and the notification posted under id 4102. A Backend
 * started once for the class logs requests, so the answer test can confirm that the call reached
 * the realtime access endpoint.
 */
package com.telteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.callflow.config.ReminderSettings;
import app.callflow.state.CallState;
import app.callflow.text.UiUtil;
import app.zalreren.CallConfigLoader;
import app.zalreren.ZalreRenNotifier;
import com.telteto.app.study.IncomingCallActivity;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class StudyReminderTest {
    /**
     * Shared by every test in the class. Only its request log is read here, to count realtime
     * access calls after answering.
     */
    private static Backend backend;
    private Application app;

    @BeforeClass
    public static void start() {
        backend = Backend.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before each test so the notifier can post the call notification. Tests that need
        // the microphone grant RECORD_AUDIO themselves.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    // ---- helpers ----

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        // Fails unless exactly one alarm is scheduled. Every caller therefore also proves that
        // rescheduling replaced the earlier alarm instead of adding a second one.
        List<ShadowAlarmManager.ScheduledAlarm> all = alarms().getScheduledAlarms();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private boolean isSnooze(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Reads the "is_snooze" extra from the intent inside the alarm's PendingIntent. A missing
        // extra counts as the regular daily alarm.
        return shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("is_snooze", false);
    }

    /** The next hour:minute after now, as the reminder rings. */
    private static long nextRing(int hour, int minute) {
        // Builds today's hour:minute in the system zone and moves it to tomorrow unless it is
        // strictly after now. At 21:30, nextRing(22, 0) is today at 22:00 and nextRing(6, 5) is
        // tomorrow at 06:05; nextRing(0, 0) is in practice tomorrow's midnight. The result is in
        // epoch millis, matching ScheduledAlarm.triggerAtTime.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        ZonedDateTime at = now.toLocalDate().atTime(hour, minute).atZone(ZoneId.systemDefault());
        return (at.isAfter(now) ? at : at.plusDays(1)).toInstant().toEpochMilli();
    }

    /** An enabled reminder at hour:minute, saved as setup leaves it. */
    private ReminderSettings saveReminder(int hour, int minute) {
        CallConfigLoader loader = new CallConfigLoader(app);
        // Saves enabled defaults first so that withTime has a stored reminder to update. The
        // settings that withTime returns are what refreshSchedule receives in ringTheAlarm.
        loader.save(UiUtil.applyReminderEnabled(ReminderSettings.defaults(), true));
        return loader.withTime(hour, minute);
    }

    /** Schedules a reminder at 00:00 (always passed today: inside today's window), rings its alarm, returns the call notification. */
    private Notification ringTheAlarm() throws Exception {
        // Sending the armed alarm's operation by hand plays the part of the alarm going off.
        // idle() then runs the main looper so that the notification is posted before call() reads
        // it.
        ZalreRenNotifier.refreshSchedule(app, saveReminder(0, 0));
        onlyAlarm().operation.send();
        idle();
        return call();
    }

    private Notification call() {
        // Every call-notification check looks up id 4102. The result is null when nothing was
        // posted or the notification has been cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4102);
    }

    private ReminderSettings saved() {
        return new CallConfigLoader(app).load();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The round button of the ringing screen captioned with this text. */
    private static void clickRound(IncomingCallActivity screen, String caption) {
        // Finds the caption view, then clicks the first child of the caption's parent, which is
        // the round button the doc comment describes.
        View label = Screen.find(screen.getWindow().getDecorView(), caption);
        ((android.view.ViewGroup) label.getParent()).getChildAt(0).performClick();
        idle();
    }

    private static void pickTime(int hour, int minute) {
        // The latest dialog must be the TimePickerDialog that the preceding click opened. Setting
        // the time and pressing the positive button chooses it, and idle() lets the resulting save
        // and reschedule run.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private IncomingCallActivity ringingScreen() {
        // Opens the ringing screen directly with a plain intent, skipping the alarm. Callers save
        // a reminder first so the buttons have settings to act on.
        return Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent(app, IncomingCallActivity.class)).setup().get();
    }

    // ---- jobs ----

    @Test
    public void firstRunSetupSchedulesTheChosenTime() {
        // On first launch the setup sheet shows as a dialog; picking 22:00 and pressing Start must
        // save an enabled reminder and arm the alarm.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View sheet = Screen.dialogRoot();
        assertNotNull(Screen.find(sheet, "Your daily call"));
        Screen.click(sheet, "22:00");
        Screen.click(sheet, "Start");

        assertTrue(saved().enabled);
        assertEquals(22, saved().hour);
        assertEquals(nextRing(22, 0), onlyAlarm().triggerAtTime);
        // Start also asks for a permission under request code 1002. Robolectric shows no system
        // prompt, so the grant and its result are replayed by hand.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1002, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {0});
        idle();
        // The last step asks for full-screen calls; "Not now" ends setup.
        Screen.click(Screen.dialogRoot(), "Not now");
        assertNull(Screen.dialogRoot());
        assertTrue(activity.preferences.getBoolean("setup_done", false));
    }

    @Test
    public void setupCustomTimeGoesThroughThePicker() {
        Robolectric.buildActivity(MainActivity.class).setup();
        View sheet = Screen.dialogRoot();
        Screen.click(sheet, "Pick Custom Time");
        pickTime(6, 5);
        // After picking, the custom button's caption shows the zero-padded time: 6 and 5 read
        // "06:05".
        assertNotNull(Screen.find(sheet, "Pick Custom Time (06:05)"));
        Screen.click(sheet, "Start");
        assertEquals(6, saved().hour);
        assertEquals(5, saved().minute);
        assertEquals(nextRing(6, 5), onlyAlarm().triggerAtTime);
    }

    @Test
    public void settingsSwitchAndTimeRowScheduleAndCancel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showSettings();
        View sheet = Screen.dialogRoot();
        // Turning the switch on with no time chosen schedules 20:00, as the asserted alarm shows.
        Screen.click(sheet, "Daily study call");
        assertTrue(saved().enabled);
        assertEquals(nextRing(20, 0), onlyAlarm().triggerAtTime);

        Screen.click(sheet, "Call time");
        pickTime(7, 45);
        assertEquals(7, saved().hour);
        assertNotNull(Screen.find(sheet, "07:45"));
        assertEquals(nextRing(7, 45), onlyAlarm().triggerAtTime);

        // A second tap disables the reminder and cancels its alarm, leaving none scheduled.
        Screen.click(sheet, "Daily study call");
        assertFalse(saved().enabled);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmPostsTheCallAndItsFullScreenIntentOpensTheRingingScreen() throws Exception {
        Notification call = ringTheAlarm();
        assertNotNull(call);
        assertEquals(Notification.CATEGORY_CALL, call.category);
        // Ringing leaves exactly one alarm, set for the next midnight.
        assertEquals(nextRing(0, 0), onlyAlarm().triggerAtTime);

        // The full-screen intent starts IncomingCallActivity, and once that screen is set up the
        // call notification has been cancelled.
        call.fullScreenIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, started).setup().get();
        List<String> shown = Screen.texts(screen);
        assertTrue(shown.toString(), shown.contains("Answer") && shown.contains("Decline"));
        assertNull(call());
    }

    @Test
    public void notificationChangeTimeOpensThePickerInMainActivity() throws Exception {
        Notification call = ringTheAlarm();
        // The third action, at index 2, starts MainActivity, which opens the picker on launch.
        // Picking a time then saves it, reschedules, and clears the notification.
        assertEquals("Change time", call.actions[2].title.toString());
        call.actions[2].actionIntent.send();
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        pickTime(9, 10);
        assertEquals(9, saved().hour);
        assertEquals(nextRing(9, 10), onlyAlarm().triggerAtTime);
        assertNull(call());
    }

    @Test
    public void snoozeButtonReArmsAnHourOn() {
        saveReminder(0, 0);
        IncomingCallActivity screen = ringingScreen();
        // The start time is taken before the click, so the delay is one hour plus the test's own
        // run time. That run time is allowed up to 10 s.
        long before = System.currentTimeMillis();
        Screen.click(screen.getWindow().getDecorView(), "In 1h");
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertTrue(isSnooze(alarm));
        long delay = alarm.triggerAtTime - before;
        assertTrue(String.valueOf(delay), delay >= 3_600_000L && delay < 3_610_000L);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationSnoozeActionReArmsTenMinutesOn() {
        long before = System.currentTimeMillis();
        // The snooze action is a broadcast scoped to this package. It arms a snooze alarm 10
        // minutes on even though no reminder is saved.
        app.sendBroadcast(new Intent("com.telteto.app.action.SNOOZE_10M").setPackage(app.getPackageName()));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertTrue(isSnooze(alarm));
        long delay = alarm.triggerAtTime - before;
        assertTrue(String.valueOf(delay), delay >= 600_000L && delay < 610_000L);
    }

    @Test
    public void changeTimeSavesTheNewTime() {
        saveReminder(0, 0);
        IncomingCallActivity screen = ringingScreen();
        Screen.click(screen.getWindow().getDecorView(), "Change time");
        pickTime(8, 30);
        assertEquals(8, saved().hour);
        assertEquals(30, saved().minute);
        assertEquals(nextRing(8, 30), onlyAlarm().triggerAtTime);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declineReschedulesTomorrow() {
        saveReminder(0, 0);
        IncomingCallActivity screen = ringingScreen();
        clickRound(screen, "Decline");
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        // Decline arms a regular alarm, not a snooze, for the next midnight.
        assertFalse(isSnooze(alarm));
        assertEquals(nextRing(0, 0), alarm.triggerAtTime);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answerOpensMainActivityWhichStartsTheCall() {
        saveReminder(0, 0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        IncomingCallActivity screen = ringingScreen();
        clickRound(screen, "Answer");
        // Answer hands the call to MainActivity through the auto_start_call extra instead of
        // starting the call itself.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("auto_start_call", false));
        assertTrue(screen.isFinishing());

        // Counted before MainActivity starts, so access requests from earlier tests in the class
        // don't satisfy the wait below.
        int accessBefore = Collections.frequency(backend.requests, "POST /api/realtime/access");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertTrue(main.callSession.state.state != CallState.IDLE);
        Screen.waitFor("realtime access", 10_000,
                () -> Collections.frequency(backend.requests, "POST /api/realtime/access") > accessBefore);
    }

    @Test
    public void bootRestoresTheAlarm() {
        saveReminder(21, 15);
        // The restored alarm appears asynchronously, so it is polled for rather than asserted
        // right after the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Screen.waitFor("the restored alarm", 5_000, () -> !alarms().getScheduledAlarms().isEmpty());
        assertEquals(nextRing(21, 15), onlyAlarm().triggerAtTime);
    }

    // ---- rules ----

    @Test
    public void launchWithoutThisInstallsTokenStartsNoCall() {
        // Carries the same auto-start extra with a token of "forged". The call must stay IDLE, so
        // the extra alone never starts a call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent forged = new Intent(app, MainActivity.class).putExtra("auto_start_call", true)
                .putExtra("telteto_launch_token", "forged");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, forged).setup().get();
        assertEquals(CallState.IDLE, main.callSession.state.state);
    }

    @Test
    public void regularAlarmOffTheRingDayPostsNothingButASnoozeAlarmRings() throws Exception {
        // The reminder rings only on a day that is not today: the regular alarm stays silent.
        int otherDay = ZonedDateTime.now().getDayOfWeek().plus(1).getValue();
        new CallConfigLoader(app).save(new ReminderSettings(true, "ja", 0, 0, 0, 0, 0, 0, 0, 0,
                Collections.singleton(otherDay), 0, null, true, null));
        // false builds the regular reminder intent, which posts nothing off a ring day; true
        // builds the snooze intent, which posts the call anyway.
        ZalreRenNotifier.createReminderIntent(app, false).send();
        idle();
        assertNull(call());

        ZalreRenNotifier.createReminderIntent(app, true).send();
        idle();
        assertNotNull(call());
    }
}

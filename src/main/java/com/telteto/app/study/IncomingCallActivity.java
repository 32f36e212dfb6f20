/*
 * Shows a full-screen incoming-call screen over the lock screen for a study reminder. onCreate
 * sets up the window, builds the whole view tree in code, starts ringtone and vibration, and posts
 * a timeout. All visible text is picked by the normalized native language: "ja" gives Japanese,
 * "ko" gives Korean, and anything else gives English. The snooze path and onDestroy share
 * stopRinging, which clears the posted tasks and the audio and vibration handles. The ended flag
 * keeps snoozeAndFinish from running twice.
 */
package com.telteto.app.study;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callflow.config.ReminderSettings;
import app.callflow.dialog.AppUtil;
import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.callflow.text.UiUtil;
import app.zalreren.ActionClickListener;
import app.zalreren.CallConfigLoader;
import app.zalreren.ZalreRenNotifier;
import app.zalreren.DismissClickListener;
import app.zalreren.DurationClickListener;
import app.zalreren.FinishRunnable;
import app.zalreren.InsetsPaddingListener;
import app.zalreren.LockScreenHelper;
import app.zalreren.PulseAnimatorListener;
import app.zalreren.RingtoneRepeater;
import app.media.RingtoneLoop;
import app.platform.WindowConfigurator;

import com.telteto.app.R;

/**
 * Full-screen incoming-call screen for a study reminder. It rings and vibrates, shows a pulsing
 * avatar, and offers snooze ("In 10m", "In 1h"), "Change time", Decline and Answer actions.
 */
public final class IncomingCallActivity extends Activity {
    /**
     * Null until ringing starts, and set back to null by stopRinging.
     */
    public Ringtone ringtone;
    public Vibrator vibrator;
    /**
     * Checked in onCreate so ringing starts at most once while the flag is set. stopRinging clears
     * it.
     */
    public boolean ringing;

    // The timeout task is posted with a 45 s delay in onCreate; the repeat task before API 28.
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * stopRinging removes it, so the timeout does not fire after a snooze or after destroy.
     */
    public final FinishRunnable timeoutTask = new FinishRunnable(this, 1);
    /**
     * Posted only on devices below API 28, where the ringtone is not looped natively.
     */
    public final RingtoneRepeater repeatTask = new RingtoneRepeater(this);

    // Guards snoozeAndFinish against running twice.
    public boolean ended;

    // Pulse animation of the avatar rings; cancelled in onDestroy.
    public ValueAnimator pulseAnimator;

    /**
     * The order matters: window flags come before content so the screen shows over the lock
     * screen, the view tree is built before setContentView, and ringing and the timeout start
     * last.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show over the lock screen and turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and above use the helper calls, and older releases use the equivalent window
            // flags.
            LockScreenHelper.showOverLockscreen(this);
            LockScreenHelper.turnScreenOn(this);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the display on while the call screen is up, whatever branch was taken above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Transparent system bars; the call UI paints under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowConfigurator.configureWindow(getWindow());
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Called once here with no root and again after setContentView with the root.
        UiUtil.prepareWindow(getWindow(), null);

        // A real call retires the reminder notification; a test call keeps it.
        final boolean isTestCall = getIntent() != null && getIntent().getBooleanExtra("is_test_call", false);
        // Only a real call cancels the pending notification with the notifier's ID. A missing
        // NotificationManager is tolerated.
        if (!isTestCall) {
            NotificationManager nm = getApplicationContext().getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(ZalreRenNotifier.NOTIFICATION_ID);
        }

        final CallConfigLoader configLoader = new CallConfigLoader(this);
        final ReminderSettings settings = configLoader.load();
        final LanguagePair langs = AppUtil.resolveLanguagePair(this, settings);
        final String nativeLanguage = langs.nativeLanguage;
        final String learningLanguage = langs.learningLanguage;
        // Only the count of items remaining at this moment is kept, and it feeds the details line.
        final int remaining = UiUtil.remainingItems(settings, langs, System.currentTimeMillis()).size();

        // The dialog's gradient panel.
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0B0E14, 0xFF131A26}));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // The insets listener turns window insets into padding on the panel, built from these dp
        // values, so content stays clear of the transparent bars.
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(dp(22), dp(18), dp(28), 0));

        // Introduction band.
        final TextView banner = new TextView(this);
        final String bannerLang = Languages.normalizeLanguage(nativeLanguage);
        // Nested ternary: normalized "ja" gives the Japanese text, "ko" gives the Korean text, and
        // any other value gives English. For example, "ko" passes the first test (not ja), fails
        // the second, and gets the Korean string.
        banner.setText(!bannerLang.equals("ja")
                ? !bannerLang.equals("ko") ? "ORVIA Phone Call" : "ORVIA 전화 학습"
                : "ORVIA 電話レッスン");
        banner.setTextColor(0xFFE2E8F0);
        banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        banner.setTypeface(Typeface.DEFAULT_BOLD);
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(dp(14), dp(7), dp(14), dp(7));
        banner.setBackground(UiUtil.strokedBackground(
                this, 0x1AFFFFFF, 0x22FFFFFF, 1, 18, false));
        UiUtil.setStartDrawable(banner, R.drawable.telteto_phone, 13, Color.WHITE, 7);
        root.addView(banner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final View topSpace = new View(this);
        // This weight-1 spacer and the weight-1.1 bottom spacer share the spare height. For
        // example, 210 px of spare height gives 100 px above and 110 px below.
        root.addView(topSpace, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Visual stage: ring animation around the waveform avatar.
        final FrameLayout avatarStage = new FrameLayout(this);
        // The 196 dp stage holds centred layers of 176, 142 and 112 dp. The 112 dp frame holds a
        // 92 dp circle and a 42 dp icon. FrameLayout draws later children on top, so the avatar
        // covers the rings.
        root.addView(avatarStage, new LinearLayout.LayoutParams(dp(196), dp(196)));

        final View outerRing = new View(this);
        outerRing.setBackground(UiUtil.circleDrawable(0x262563EB));
        avatarStage.addView(outerRing, new FrameLayout.LayoutParams(dp(176), dp(176), Gravity.CENTER));

        final View innerRing = new View(this);
        innerRing.setBackground(UiUtil.circleDrawable(0x3F2563EB));
        avatarStage.addView(innerRing, new FrameLayout.LayoutParams(dp(142), dp(142), Gravity.CENTER));

        final FrameLayout avatarFrame = new FrameLayout(this);
        GradientDrawable avatarShape = new GradientDrawable();
        avatarShape.setShape(GradientDrawable.OVAL);
        avatarShape.setColor(0xFF131D2E);
        avatarShape.setStroke(dp(2), 0xFF1E293B);
        avatarFrame.setBackground(avatarShape);
        avatarStage.addView(avatarFrame, new FrameLayout.LayoutParams(dp(112), dp(112), Gravity.CENTER));

        final FrameLayout waveformFrame = new FrameLayout(this);
        waveformFrame.setBackground(UiUtil.circleDrawable(0xFF2563EB));
        avatarFrame.addView(waveformFrame, new FrameLayout.LayoutParams(dp(92), dp(92), Gravity.CENTER));

        final ImageView waveformIcon = new ImageView(this);
        waveformIcon.setImageResource(R.drawable.telteto_waveform);
        waveformIcon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        waveformIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The waveform is decorative, so screen readers skip it.
        waveformIcon.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        waveformFrame.addView(waveformIcon, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER));

        // Subtle pulse animation.
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Runs from 0 to 1 every 1500 ms at a constant rate and restarts without end. The listener
        // maps each value onto both ring views.
        pulseAnimator.setDuration(1500L);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.RESTART);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.addUpdateListener(new PulseAnimatorListener(outerRing, innerRing));
        pulseAnimator.start();

        final String partnerName = Languages.nameIn(learningLanguage, nativeLanguage);
        final TextView name = new TextView(this);
        name.setText(UiUtil.displayName(nativeLanguage, partnerName));
        name.setTextColor(Color.WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setLetterSpacing(-0.02f);
        final LinearLayout.LayoutParams nameParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(18);
        root.addView(name, nameParams);

        final TextView status = new TextView(this);
        final String statusLang = Languages.normalizeLanguage(nativeLanguage);
        status.setText(!statusLang.equals("ja")
                ? !statusLang.equals("ko") ? "Incoming voice call…" : "전화 걸려오는 중…"
                : "着信中…");
        status.setTextColor(0xFF94A3B8);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        final LinearLayout.LayoutParams statusParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(5);
        root.addView(status, statusParams);

        final TextView details = new TextView(this);
        // The details line is built from the remaining count, settings.second and the native
        // language.
        details.setText(UiUtil.detailsText(remaining, settings.second, nativeLanguage));
        details.setTextColor(0xFFE2E8F0);
        details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        details.setGravity(Gravity.CENTER);
        // Adds 4 dp of extra spacing between lines and keeps the multiplier at 1.0.
        details.setLineSpacing(dp(4), 1.0f);
        final LinearLayout.LayoutParams detailsParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsParams.topMargin = dp(14);
        root.addView(details, detailsParams);

        final View bottomSpace = new View(this);
        root.addView(bottomSpace, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.1f));

        // Snooze / change-time actions.
        final LinearLayout snoozeRow = new LinearLayout(this);
        snoozeRow.setOrientation(LinearLayout.HORIZONTAL);
        snoozeRow.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams snoozeRowParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        snoozeRowParams.bottomMargin = dp(28);
        root.addView(snoozeRow, snoozeRowParams);
        final String tenMinLang = Languages.normalizeLanguage(nativeLanguage);
        // The first two snooze buttons get an 8 dp end margin, and the last one has none, so there
        // are gaps only between buttons.
        snoozeRow.addView(createButton(!tenMinLang.equals("ja")
                                ? !tenMinLang.equals("ko") ? "In 10m" : "10분 뒤"
                                : "10分後",
                        new DurationClickListener(this, nativeLanguage, 0)),
                buttonParams(true));
        final String hourLang = Languages.normalizeLanguage(nativeLanguage);
        snoozeRow.addView(createButton(!hourLang.equals("ja")
                                ? !hourLang.equals("ko") ? "In 1h" : "1시간 뒤"
                                : "1時間後",
                        new DurationClickListener(this, nativeLanguage, 1)),
                buttonParams(true));
        final String changeLang = Languages.normalizeLanguage(nativeLanguage);
        snoozeRow.addView(createButton(!changeLang.equals("ja")
                                ? !changeLang.equals("ko") ? "Change time" : "시간 변경"
                                : "時間変更",
                        new ActionClickListener(this, configLoader, settings, nativeLanguage, 0)),
                buttonParams(false));

        // Decline / Answer row.
        final LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final String declineLang = Languages.normalizeLanguage(nativeLanguage);
        // Width 0 with weight 1 for both action buttons splits the row into equal halves.
        buttons.addView(createActionButton(R.drawable.telteto_end, 0xFFE53935,
                        !declineLang.equals("ja")
                                ? !declineLang.equals("ko") ? "Decline" : "거절"
                                : "拒否",
                        new DismissClickListener(this, 0)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final String answerLang = Languages.normalizeLanguage(nativeLanguage);
        buttons.addView(createActionButton(R.drawable.telteto_phone, 0xFF22C55E,
                        !answerLang.equals("ja")
                                ? !answerLang.equals("ko") ? "Answer" : "받기"
                                : "出る",
                        new DismissClickListener(this, 1)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        setContentView(root);
        // The second prepareWindow call gets the real root now that it is attached.
        // requestApplyInsets then makes the insets listener apply its padding.
        UiUtil.prepareWindow(getWindow(), root);
        root.requestApplyInsets();

        // Ring and vibrate while the call is on screen. Before API 28 the repeat task is posted instead.
        if (!this.ringing) {
            this.ringing = true;
            try {
                Uri tune = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // Falls back to the default notification sound when no ringtone URI exists. If
                // both are null, the screen stays silent and vibration still runs.
                if (tune == null) tune = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (tune != null) {
                    this.ringtone = RingtoneManager.getRingtone(getApplicationContext(), tune);
                    if (this.ringtone != null) {
                        // Attributes are set before play so the sound uses the ringtone usage and
                        // sonification content type.
                        this.ringtone.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            RingtoneLoop.enable(this.ringtone);
                        } else {
                            // The first repeat check is posted 1200 ms after start.
                            this.mainHandler.postDelayed(this.repeatTask, 1200L);
                        }
                        this.ringtone.play();
                    }
                }
            } catch (RuntimeException ignored) {
                // No audio at all is a tolerable failure mode for the screen.
            }
            try {
                // Uses the system Vibrator only when the device reports one. Otherwise the screen
                // stays silent on that side.
                this.vibrator = getSystemService(Vibrator.class);
                if (this.vibrator != null && this.vibrator.hasVibrator()) {
                    // Waveform: 700 ms buzz, 600 ms pause, repeating from index 0.
                    this.vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 700, 600}, 0));
                }
            } catch (RuntimeException ignored) {
                // Vibration is optional.
            }
        }

        // Posted whether or not ringing started, so the screen always has a 45000 ms limit unless
        // stopRinging removes it first.
        this.mainHandler.postDelayed(this.timeoutTask, 45000L);
    }

    /** A round icon button with a caption below it. */
    public final LinearLayout createActionButton(int iconRes, int background, String description,
                                                 View.OnClickListener listener) {
        // Builds a vertical holder with a 72 dp round button above a bold caption. The caption
        // text is also the button's content description.
        final LinearLayout holder = new LinearLayout(this);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setGravity(Gravity.CENTER_HORIZONTAL);

        final ImageButton circle = new ImageButton(this);
        circle.setImageResource(iconRes);
        circle.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        circle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // With 20 dp padding on each side of the 72 dp button, the icon gets 32 dp.
        circle.setPadding(dp(20), dp(20), dp(20), dp(20));
        circle.setContentDescription(description);
        circle.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x40FFFFFF),
                UiUtil.circleDrawable(background),
                UiUtil.circleDrawable(Color.WHITE)));
        circle.setOnClickListener(listener);
        holder.addView(circle, new LinearLayout.LayoutParams(dp(72), dp(72)));

        final TextView label = new TextView(this);
        label.setText(description);
        label.setTextColor(0xFFE2E8F0);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        final LinearLayout.LayoutParams labelParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(10);
        holder.addView(label, labelParams);
        return holder;
    }

    /**
     * Builds a flat, single-line, bold text button on the stroked background with corner value 21.
     * The caller supplies its layout params.
     */
    public final Button createButton(String text, View.OnClickListener listener) {
        final Button button = new Button(this);
        button.setAllCaps(false);
        // No press-elevation animator: these are flat buttons.
        button.setStateListAnimator(null);
        button.setText(text);
        button.setTextColor(0xFFE2E8F0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setSingleLine(true);
        button.setBackground(UiUtil.strokedBackground(
                this,
                0x1FFFFFFF, 0x24FFFFFF, 1, 21, true));
        button.setOnClickListener(listener);
        return button;
    }

    public final int dp(int value) {
        // Converts dp to pixels with the display density and rounds to the nearest pixel. For
        // example, density 2.625 turns dp(22) into 57.75, which rounds to 58.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    public final LinearLayout.LayoutParams buttonParams(boolean addMarginEnd) {
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, dp(42), 1f);
        if (addMarginEnd) params.setMarginEnd(dp(8));
        return params;
    }

    /** Snoozes the reminder by {@code minutes}, shows a toast and closes this screen. */
    public final void snoozeAndFinish(int minutes, String language) {
        // A second call, for example from a quick double tap, returns at once, so the snooze is
        // never scheduled twice.
        if (this.ended) return;
        this.ended = true;
        // Ringing stops and notifications are cleared before the snooze is scheduled, then the
        // toast shows and the screen finishes.
        stopRinging();
        ZalreRenNotifier.cancelNotifications(this);
        ZalreRenNotifier.snoozeCall(this, minutes);
        final String lang = Languages.normalizeLanguage(language);
        // With minutes = 10 and a language outside ja and ko, the toast reads "We'll ring again in
        // 10 min!".
        Toast.makeText(
                this,
                !lang.equals("ja")
                        ? !lang.equals("ko")
                                ? "We'll ring again in " + minutes + " min!"
                                : minutes + "분 뒤에 다시 전화 걸게요!"
                        : minutes + "分後にまた電話します！",
                Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Safe to call more than once. Removing tasks that are not posted does nothing, and the null
     * checks skip handles that were already released.
     */
    public final void stopRinging() {
        this.ringing = false;
        this.mainHandler.removeCallbacks(this.timeoutTask);
        this.mainHandler.removeCallbacks(this.repeatTask);
        if (this.ringtone != null) {
            try {
                this.ringtone.stop();
            } catch (RuntimeException ignored) {
                // Player already gone.
            }
            this.ringtone = null;
        }
        if (this.vibrator != null) {
            try {
                this.vibrator.cancel();
            } catch (RuntimeException ignored) {
                // Ignore.
            }
            this.vibrator = null;
        }
    }

    @Override
    public final void onDestroy() {
        // Runs stopRinging again even after a snooze. By then the handles are null, so only the
        // callback removal repeats.
        stopRinging();
        if (this.pulseAnimator != null) {
            this.pulseAnimator.cancel();
            this.pulseAnimator = null;
        }
        super.onDestroy();
    }

}

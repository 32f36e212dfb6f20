/*
 * Static helpers in four groups. Backend calls read the session token and the native language,
 * send JSON over HTTP to each backend URL in turn, and map status and body into SyncState,
 * SyncRecordResult or SyncListResult. Prompt builders assemble roleplay instructions from a
 * Scenario, a LanguagePair, memory notes and recent dialogue lines. View builders make
 * bottom-sheet dialogs and their rows. Readers walk length-prefixed Parcel fields, where
 * readObjectHeader returns the end position that checkDataEnd compares against, and
 * protocol-buffer wire bytes, where each reader returns the next offset and leaves decoded values
 * and a nesting depth in a shared registers object.
 */
package app.callflow.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Trace;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.internal.play_billing.a2;
import com.google.android.gms.internal.play_billing.d2;
import com.google.android.gms.internal.play_billing.e2;
import com.google.android.gms.internal.play_billing.h2;
import com.google.android.gms.internal.play_billing.i4;
import com.google.android.gms.internal.play_billing.j4;
import com.google.android.gms.internal.play_billing.k4;
import com.google.android.gms.internal.play_billing.l4;
import com.google.android.gms.internal.play_billing.m1_2;
import com.google.android.gms.internal.play_billing.m4;
import com.google.android.gms.internal.play_billing.p0;
import com.google.android.gms.internal.play_billing.p1_2;
import com.google.android.gms.internal.play_billing.q2;
import com.google.android.gms.internal.play_billing.w2;
import com.google.android.gms.internal.play_billing.z1;
import com.google.android.gms.internal.play_billing.z2;
import com.telteto.app.MainActivity;
import com.telteto.app.R;

import app.sync.ApiResponse;
import app.sync.SyncListResult;
import app.sync.SyncRecordResult;
import app.sync.SyncState;

import ui.ActionOption;
import ui.CheckedChangeListener;
import ui.DismissClickListener;
import ui.GenericClickListener;
import ui.MaxHeightScrollView;
import ui.MultiClickListener;
import ui.RunnableClickListener;

import app.zalreren.InsetsPaddingListener;

import app.callflow.config.ReminderSettings;

import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;
import app.callflow.state.Scenario;

import app.callflow.text.SessionStore;
import app.callflow.text.UiUtil;

import app.actions.MiscUtil;

import app.billing.BillingApi;

import app.voice.VoiceCatalog;

import app.calls.CallHistoryStore;
import app.calls.CallRecord;

import app.memory.Candidate;

import app.async.ProtoMessageBuilder;

import app.keyevent.UnhandledKeyEventManager;
import app.keyevent.ViewCompatFlags;

import parcel.ParcelException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Declared abstract and holding only static members, so it is never instantiated; its static
 * fields act as process-wide caches shared by every caller.
 */
public abstract class AppUtil {
   public static Context applicationContext;
   public static Boolean cachedDeviceCheck;
   /**
    * Filled by isWearOrChinaDevice on first use; null means the PackageManager has not been asked
    * yet.
    */
   public static Boolean watchFeature;
   /**
    * Filled lazily by isWearOrChinaDevice; once set, later calls reuse it instead of querying the
    * PackageManager.
    */
   public static Boolean cnGoogleFeature;
   public static Boolean cachedPlatformCheck;
   public static Boolean cachedSystemCheck;
   public static boolean initialized;
   public static Method reflectedMethod;
   /**
    * Value of Trace.TRACE_TAG_APP read by reflection in isTraceEnabled, passed to every reflective
    * isTagEnabled call.
    */
   public static long traceTagApp;
   /**
    * Reflective handle for Trace.isTagEnabled(long); null until the reflection path has found it,
    * after which isTraceEnabled skips straight to invoking it.
    */
   public static Method isTagEnabledMethod;

   /**
    * Returns the trimmed "message" field of a server reply; a null object, a missing key, a JSON
    * null, or an empty or whitespace-only message all give fallback.
    */
   public static String messageOrDefault(JSONObject json, String fallback) {
      // isNull rules out both a missing key and a JSON null before optString turns the value into
      // text.
      if (json != null && !json.isNull("message")) {
         String message = json.optString("message", "").trim();
         if (!message.isEmpty()) {
            return message;
         }
      }
      return fallback;
   }

   /**
    * Builds the per-turn length rule placed in the prompt, choosing a target by learning-language
    * code; any code other than ja, ko and zh gets the word-count target. pair.learningLanguage
    * must not be null, because a Java string switch on null throws NullPointerException.
    */
   public static String lengthGuidance(LanguagePair pair) {
      String language = pair.learningLanguage;
      String target;
      switch (language) {
         case "ja":
            target = "Aim for 8\u201318 Japanese characters, at most about 25.";
            break;
         case "ko":
            target = "Aim for 2\u20136 short Korean eojeol (space-separated words).";
            break;
         case "zh":
            target = "Aim for 8\u201318 Chinese characters, at most about 25.";
            break;
         default:
            target = "Aim for 4\u201312 short conversational words.";
            break;
      }
      return app.util.TextUtil.concat("Ordinary turns: ONE conversational beat, ONE short breath, ONE clause. ", target,
              " These are rough targets, not a reason to pad or sacrifice natural phrasing. Stop after that one beat.");
   }

   /**
    * Folds every code other than ko and ja, null included, to en; e.g. zh gives en and ja stays
    * ja. The prompt builders use it to choose which localized scenario text to ask for.
    */
   public static String normalizeLanguage(String language) {
      return !"ko".equals(language) && !"ja".equals(language) ? "en" : language;
   }

   /**
    * Pushes study progress, bookmarks and memories to the sync endpoint and returns the server's
    * resulting state. The native language is read first so that every failure message can be
    * localized.
    */
   public static SyncState putSyncState(Context context, String mode, JSONObject studyProgress, JSONArray bookmarks,
           JSONArray memories, long updatedAtMs) {
      String merge = "merge";
      String language = getNativeLanguage(context);
      String token = getAuthToken(context);
      // Without a session token no request is made; the result carries AUTH_REQUIRED, an empty
      // message and no data.
      if (token.isEmpty()) {
         return new SyncState(false, "AUTH_REQUIRED", "", null, null, null, 0L, 0);
      }
      try {
         // Any mode other than exactly "merge", null included, is sent as "replace".
         ApiResponse response = sendRequest("PUT", "/api/sync/state", token,
                 new JSONObject().put("mode", !"merge".equals(mode) ? "replace" : merge).put("updatedAtMs", updatedAtMs)
                 .put("studyProgress", studyProgress).put("bookmarks", bookmarks).put("memories", memories).toString());
         JSONObject body = response.body;
         int httpStatus = response.httpStatus;
         // Runs before the success check, so a rejected session is cleared even though this call
         // then reports failure.
         handleUnauthorized(context, token, httpStatus, body);
         // Success needs all three: status 200, a parsed body, and ok true. A 200 with ok false,
         // or with an unreadable body, falls through to the error result.
         if (httpStatus == HttpURLConnection.HTTP_OK && body != null && body.optBoolean("ok", false)) {
            JSONObject state = body.optJSONObject("state");
            // A success reply that lacks the state object is also reported as a failure below.
            // Missing inner fields default to null, 0 and 0.
            if (state != null) {
               return new SyncState(true, "", "", state.optJSONObject("studyProgress"),
                       state.optJSONArray("bookmarks"), state.optJSONArray("memories"),
                       state.optLong("updatedAtMs", 0L), state.optInt("revision", 0));
            }
         }
         // errorCode gives an empty string when the body has no code; the message falls back to
         // the localized generic text.
         return new SyncState(false, errorCode(body), messageOrDefault(body, UiUtil.fallbackMessage(language)), null, null,
                 null, 0L, 0);
      } catch (Exception e) {
         // Reached for any exception: the ConnectException that sendRequest rethrows unchecked
         // when no backend answers, timeouts, and JSON errors while building the request body.
         return new SyncState(false, "NETWORK_ERROR", UiUtil.networkErrorMessage(language), null, null, null, 0L, 0);
      }
   }

   /**
    * Reads a field whose declared size must be exactly 4 bytes and maps any non-zero int to true.
    * If the size is not packed in the header, expectFieldSize consumes the size word before the
    * value is read.
    */
   public static boolean readBoolean(Parcel parcel, int header) {
      expectFieldSize(parcel, header, 4);
      return parcel.readInt() != 0;
   }

   /**
    * Keeps the comma-separated items that appear in known, in first-seen order and without
    * repeats; e.g. "ko,xx,ko,ja" with known {ja, ko} gives [ko, ja].
    */
   public static ArrayList filterKnown(String csv, LinkedHashSet known) {
      Set result = new LinkedHashSet<>();
      // Items are not trimmed, so " ja" does not match "ja". An empty csv yields the single item
      // "", which is kept only if known contains it.
      for (String item : csv.split(",")) {
         if (known.contains(item)) {
            result.add(item);
         }
      }
      return new ArrayList<>(result);
   }

   /**
    * Reads a 4-byte int field and throws ParcelException if the declared size differs, e.g. a
    * field whose header declares 8 bytes.
    */
   public static int readIntField(Parcel parcel, int header) {
      expectFieldSize(parcel, header, 4);
      return parcel.readInt();
   }

   // Reads at most about 2 MB and parses it as a JSON object; any failure yields null.
   public static JSONObject readJsonStream(InputStream stream) {
      // getErrorStream can return null when the response has no error body; that case is treated
      // as no body, not as an error.
      if (stream == null) {
         return null;
      }
      // Try-with-resources also closes the caller's stream, so it must not be reused afterwards.
      try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
         byte[] buffer = new byte[4096];
         int total = 0;
         while (true) {
            int read = input.read(buffer);
            if (read < 0) {
               break;
            }
            total += read;
            // The chunk that pushes the total past 2,097,152 bytes is dropped and reading stops.
            // The buffered text therefore never exceeds that size, and a cut-off body normally
            // fails to parse and yields null.
            if (total > 2097152) {
               break;
            }
            output.write(buffer, 0, read);
         }
         // Decodes as UTF-8. A whitespace-only body counts as empty and returns null instead of
         // throwing.
         String text = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
         return text.isEmpty() ? null : new JSONObject(text);
      } catch (Exception e) {
         return null;
      }
   }

   // The size sits in the upper 16 bits of the header unless they are all set, then it follows as an int.
   public static int readFieldSize(Parcel parcel, int header) {
      // -65536 is the mask for the upper 16 bits. For header 0x00100003 the upper bits are 0x0010,
      // so the size is 16 and nothing more is read. For header 0xFFFF0003 the size is the next
      // int, which advances the parcel position by 4.
      if ((header & -65536) != -65536) {
         // The char cast keeps the shifted value unsigned; e.g. header 0x80000002 shifts to
         // 0xFFFF8000 and becomes 32768, not a negative size.
         return (char) (header >> 16);
      }
      return parcel.readInt();
   }

   /**
    * Returns the stored voice id only if VoiceCatalog accepts it; a null context, a missing
    * preference or an unknown id all give an empty string.
    */
   public static String getVoiceId(Context context) {
      if (context == null) {
         return "";
      }
      String voiceId = context.getApplicationContext().getSharedPreferences("telteto_language_prefs", Context.MODE_PRIVATE)
              .getString("ren_voice_id", "");
      if (VoiceCatalog.isValidId(voiceId)) {
         return voiceId;
      }
      return "";
   }

   // Tries each backend in turn; a refused connection moves on to the next one.
   public static ApiResponse sendRequest(String method, String path, String token, String body) {
      // Every throwable, including the final ConnectException, leaves through sneakyThrow
      // unwrapped. Callers therefore receive checked exceptions without a throws clause and must
      // catch Exception.
      try {
         ConnectException lastError = null;
         for (String baseUrl : (List<String>) BillingApi.getBackendUrls()) {
            HttpURLConnection connection = null;
            try {
               connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
               connection.setRequestMethod(method);
               // A connect timeout raises SocketTimeoutException, which is not a ConnectException,
               // so it escapes at once instead of moving on to the next backend.
               connection.setConnectTimeout(4000);
               connection.setReadTimeout(10000);
               connection.setRequestProperty("Authorization", "Bearer " + token);
               // A null body sends no payload and no Content-Type, as in the GET used by
               // fetchCalls.
               if (body != null) {
                  byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                  connection.setDoOutput(true);
                  // The fixed length is the UTF-8 byte count, not the char count; e.g. a
                  // one-character "é" counts as 2 bytes.
                  connection.setFixedLengthStreamingMode(bytes.length);
                  connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                  try (OutputStream output = connection.getOutputStream()) {
                     output.write(bytes);
                  }
               }
               int responseCode = connection.getResponseCode();
               // Statuses 200–399 read the normal stream and all others the error stream, so a 4xx
               // JSON error body still reaches the caller.
               JSONObject json = readJsonStream(responseCode >= 200 && responseCode < 400
                       ? connection.getInputStream() : connection.getErrorStream());
               // Any status is returned as-is, without judging it; each caller decides what counts
               // as success.
               return new ApiResponse(responseCode, json);
            } catch (ConnectException e) {
               // Only a refused connection moves on to the next URL. Any other I/O error leaves
               // the loop immediately through the outer catch.
               lastError = e;
            } finally {
               // Runs on every path, including after the return has read the body, so each
               // attempt's connection is released.
               if (connection != null) {
                  connection.disconnect();
               }
            }
         }
         // An empty backend list leaves no last error, so a new ConnectException is thrown instead
         // of a null.
         throw lastError == null ? new ConnectException("No reachable backend") : lastError;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Pairs the native language with a learning target chosen by resolveLearningTarget, then lets
    * Languages.resolvePair build the pair.
    */
   public static LanguagePair resolveLanguagePair(Context context, ReminderSettings settings) {
      String nativeLanguage = getNativeLanguage(context);
      return Languages.resolvePair(nativeLanguage, resolveLearningTarget(context, nativeLanguage, settings));
   }

   /**
    * Picks the learning language in priority order: the stored choice, then the reminder label,
    * then the alternate of the native language. A candidate equal to the normalized native
    * language is skipped.
    */
   public static String resolveLearningTarget(Context context, String nativeLanguage, ReminderSettings settings) {
      String normalized = Languages.normalizeLanguage(nativeLanguage);
      String stored = context.getApplicationContext().getSharedPreferences("telteto_language_prefs", Context.MODE_PRIVATE)
              .getString("learning_language", "");
      // e.g. native en with stored en falls through to the next candidate, while native en with
      // stored ko returns ko.
      if (Languages.isSupported(stored) && !stored.equals(normalized)) {
         return stored;
      }
      // Reminder settings are consulted only when they are present and enabled, and their label
      // counts only if it is a supported code.
      if (settings != null && settings.enabled) {
         String label = settings.label;
         if (Languages.isSupported(label) && !label.equals(normalized)) {
            return label;
         }
      }
      // Last resort, derived only from the normalized native language.
      return Languages.alternateLanguage(normalized);
   }

   /**
    * Resolves the native language: a supported override preference wins, otherwise the first
    * configured locale; a null context gives en.
    */
   public static String getNativeLanguage(Context context) {
      String fallback = "en";
      if (context == null) {
         return "en";
      }
      String override = context.getApplicationContext().getSharedPreferences("telteto_language_prefs", Context.MODE_PRIVATE)
              .getString("native_language_override", "");
      if (Languages.isSupported(override)) {
         return override;
      }
      Configuration configuration;
      Locale locale;
      // Falls back to the JVM default locale when resources or configuration are missing, the
      // locale list is empty, or its first entry is null.
      if (context.getResources() == null || (configuration = context.getResources().getConfiguration()) == null
              || configuration.getLocales().isEmpty() || (locale = configuration.getLocales().get(0)) == null) {
         locale = Locale.getDefault();
      }
      // Passed through Languages.normalizeLanguage, not the local normalizeLanguage, so the set of
      // codes it can return depends on Languages.
      return Languages.normalizeLanguage(locale != null ? locale.getLanguage() : fallback);
   }

   /**
    * Unsupported codes are dropped silently. apply updates the in-memory preferences at once and
    * writes to disk in the background, so a read right after already sees the new value.
    */
   public static void saveLearningLanguage(Context context, String language) {
      if (!Languages.isSupported(language)) {
         return;
      }
      context.getApplicationContext().getSharedPreferences("telteto_language_prefs", Context.MODE_PRIVATE).edit()
              .putString("learning_language", language).apply();
   }

   /**
    * Builds one tappable row per option, with label, optional subtitle and a check mark for the
    * checked option, and shows the rows in a bottom sheet under title.
    */
   public static void showLanguagePicker(MainActivity activity, String title, ArrayList options) {
      LinearLayout list = MiscUtil.createLayout(activity, 1);
      // A one-slot holder, so the row listeners created here, before the dialog exists, can reach
      // it once it is stored at the end. It stays null if the sheet could not be shown.
      Dialog[] dialogs = new Dialog[1];
      for (int index = 0; index < options.size(); index++) {
         ActionOption option = (ActionOption) options.get(index);
         // Dividers go only between rows, so n options get n−1 dividers.
         if (index > 0) {
            addDivider(activity, list);
         }
         LinearLayout row = new LinearLayout(activity);
         row.setOrientation(LinearLayout.HORIZONTAL);
         row.setGravity(Gravity.CENTER_VERTICAL);
         row.setMinimumHeight(UiUtil.dp(activity, 54));
         row.setPadding(UiUtil.dp(activity, 4), UiUtil.dp(activity, 11), UiUtil.dp(activity, 4), UiUtil.dp(activity, 11));
         row.setBackground(UiUtil.roundedBackground(activity, -1, 12, false));
         row.setClickable(true);
         row.setFocusable(true);
         // Each row's listener gets the shared holder and its own option.
         row.setOnClickListener(new MultiClickListener(0, dialogs, option));
         String subtitle = option.description;
         boolean destructive = option.destructive;
         boolean selected = option.checked;
         ViewGroup texts = MiscUtil.createLayout(activity, 1);
         row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
         TextView label = new TextView(activity);
         String text = option.label;
         // A null label is shown as empty text rather than passed on as null.
         if (text == null) {
            text = "";
         }
         label.setText(text);
         label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5F);
         label.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
         // The destructive color wins over the selected color when both flags are set.
         label.setTextColor(destructive ? -1754827 : selected ? -14326805 : -15130840);
         texts.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
         // The subtitle view is added only for non-blank descriptions, so rows without one stay a
         // single line.
         if (!isBlank(subtitle)) {
            TextView subtitleView = new TextView(activity);
            subtitleView.setText(subtitle);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0F);
            subtitleView.setTextColor(-7629407);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = UiUtil.dp(activity, 2);
            texts.addView(subtitleView, params);
         }
         // Only checked options get the trailing tinted check icon.
         if (selected) {
            ImageView check = new ImageView(activity);
            check.setImageResource(R.drawable.telteto_check);
            check.setImageTintList(ColorStateList.valueOf(-14326805));
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(UiUtil.dp(activity, 18),
                    UiUtil.dp(activity, 18));
            params.setMarginStart(UiUtil.dp(activity, 10));
            row.addView(check, params);
         }
         list.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      }
      // Stored last: the rows must exist before the sheet is built, and the listeners read the
      // slot only when tapped.
      dialogs[0] = showBottomSheet(activity, title, list);
   }

   /**
    * Shows a message with up to two buttons in a bottom sheet; cancel dismisses, and confirm goes
    * to MultiClickListener with the dialog holder and onConfirm.
    */
   public static void showConfirmDialog(Activity activity, String title, String message, String confirmLabel,
           boolean destructive, String cancelLabel, Runnable onConfirm) {
      // With no activity nothing is built and onConfirm can never run.
      if (activity == null) {
         return;
      }
      LinearLayout content = new LinearLayout(activity);
      content.setOrientation(LinearLayout.VERTICAL);
      TextView messageView = new TextView(activity);
      messageView.setText(message == null ? "" : message);
      messageView.setTextColor(-11642520);
      messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5F);
      messageView.setLineSpacing(UiUtil.dp(activity, 4), 1.0F);
      LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      messageParams.bottomMargin = UiUtil.dp(activity, 18);
      content.addView(messageView, messageParams);
      LinearLayout buttons = new LinearLayout(activity);
      buttons.setOrientation(LinearLayout.HORIZONTAL);
      content.addView(buttons, new LinearLayout.LayoutParams(MATCH_PARENT, UiUtil.dp(activity, 48)));
      // Filled once showBottomSheet returns, so both button listeners share the same dialog
      // reference.
      Dialog[] dialogs = new Dialog[1];
      // A blank cancel label leaves the button out; if both labels are blank the sheet shows only
      // the message.
      if (!isBlank(cancelLabel)) {
         View cancelButton = createTextButton(activity, cancelLabel, -723208, -15130840);
         ViewGroup.MarginLayoutParams cancelParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.0F);
         cancelParams.setMarginEnd(UiUtil.dp(activity, 8));
         cancelButton.setOnClickListener(new DismissClickListener(dialogs, 0));
         buttons.addView(cancelButton, cancelParams);
      }
      if (!isBlank(confirmLabel)) {
         View confirmButton = createTextButton(activity, confirmLabel, destructive ? -1754827 : -14326805, -1);
         confirmButton.setOnClickListener(new MultiClickListener(1, dialogs, onConfirm));
         // Weight 1.2 against cancel's 1.0 gives confirm about 55% (1.2 / 2.2) of the row after
         // cancel's end margin; when it is alone, it fills the row.
         buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.2F));
      }
      dialogs[0] = showBottomSheet(activity, title, content);
   }

   /**
    * Wraps content in a bottom-anchored dialog with a drag handle, a title row with a close
    * button, and a scroll area capped in height, then shows it and returns it.
    */
   public static Dialog showBottomSheet(Activity activity, String title, LinearLayout content) {
      // A null, finishing or destroyed activity gets no dialog and a null result, which the
      // callers' holders then keep.
      if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
         Dialog dialog = new Dialog(activity);
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         LinearLayout sheet = new LinearLayout(activity);
         sheet.setOrientation(LinearLayout.VERTICAL);
         GradientDrawable background = new GradientDrawable();
         background.setColor(-1);
         float radius = UiUtil.dp(activity, 24);
         // GradientDrawable takes x/y radius pairs for top-left, top-right, bottom-right and
         // bottom-left, so only the two top corners are rounded.
         background.setCornerRadii(new float[]{radius, radius, radius, radius, 0.0F, 0.0F, 0.0F, 0.0F});
         sheet.setBackground(background);
         int horizontal = UiUtil.dp(activity, 20);
         int top = UiUtil.dp(activity, 10);
         int bottom = UiUtil.dp(activity, 18);
         sheet.setPadding(horizontal, top, horizontal, bottom);
         sheet.setOnApplyWindowInsetsListener(new InsetsPaddingListener(horizontal, top, bottom, 1));
         View handle = new View(activity);
         handle.setBackground(UiUtil.roundedBackground(activity, -2235672, 2, false));
         LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(UiUtil.dp(activity, 36),
                 UiUtil.dp(activity, 4));
         handleParams.gravity = Gravity.CENTER_HORIZONTAL;
         handleParams.bottomMargin = UiUtil.dp(activity, 14);
         sheet.addView(handle, handleParams);
         LinearLayout header = new LinearLayout(activity);
         header.setOrientation(LinearLayout.HORIZONTAL);
         header.setGravity(Gravity.CENTER_VERTICAL);
         LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
         headerParams.bottomMargin = UiUtil.dp(activity, 12);
         sheet.addView(header, headerParams);
         TextView titleView = new TextView(activity);
         titleView.setText(title == null ? "" : title);
         titleView.setTextColor(-15130840);
         titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.5F);
         titleView.setTypeface(Typeface.DEFAULT_BOLD);
         titleView.setLetterSpacing(-0.02F);
         titleView.setMaxLines(2);
         titleView.setEllipsize(TextUtils.TruncateAt.END);
         header.addView(titleView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
         ImageButton closeButton = new ImageButton(activity);
         closeButton.setImageResource(R.drawable.telteto_close);
         closeButton.setImageTintList(ColorStateList.valueOf(-7629407));
         closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
         closeButton.setPadding(UiUtil.dp(activity, 8), UiUtil.dp(activity, 8), UiUtil.dp(activity, 8),
                 UiUtil.dp(activity, 8));
         closeButton.setBackground(UiUtil.circleDrawable(-723208));
         closeButton.setContentDescription("Close");
         // The close listener gets this dialog directly; no holder is needed because the dialog
         // already exists.
         closeButton.setOnClickListener(new GenericClickListener(0, dialog));
         ViewGroup.MarginLayoutParams closeParams = new LinearLayout.LayoutParams(UiUtil.dp(activity, 34),
                 UiUtil.dp(activity, 34));
         closeParams.setMarginStart(UiUtil.dp(activity, 10));
         header.addView(closeButton, closeParams);
         // Content scrolls once it passes 74% of the screen height; e.g. a 2400 px tall display
         // caps it at 1776 px.
         int maxHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.74F);
         MaxHeightScrollView scrollView = new MaxHeightScrollView(activity, maxHeight);
         scrollView.setVerticalScrollBarEnabled(false);
         scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
         scrollView.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
         sheet.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
         dialog.setContentView(sheet, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
         Window window = dialog.getWindow();
         if (window != null) {
            // A transparent window background lets the sheet's own rounded top corners show
            // instead of a square window edge.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // FLAG_DIM_BEHIND is needed for dimAmount to take effect.
            window.setGravity(Gravity.BOTTOM);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the
            // content.
            window.setLayout(-1, -2);
            window.setWindowAnimations(R.style.TeltetoBottomSheetAnimation);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.45F;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(attributes);
            UiUtil.prepareWindow(window, sheet);
         }
         // Tapping the dimmed area outside the sheet cancels it, in addition to the close button.
         dialog.setCanceledOnTouchOutside(true);
         dialog.show();
         // Requested after show, once the sheet is attached to a window, so the insets listener
         // runs with the window's actual insets.
         sheet.requestApplyInsets();
         return dialog;
      }
      return null;
   }

   /**
    * Moves past a field's payload without reading it; when the size is not packed in the header,
    * the size word is consumed first.
    */
   public static void skipField(Parcel parcel, int header) {
      int size = readFieldSize(parcel, header);
      parcel.setDataPosition(parcel.dataPosition() + size);
   }

   /**
    * Streams a recording file to the call's recording endpoint on each backend in turn and returns
    * the updated call on success.
    */
   public static SyncRecordResult uploadRecording(Context context, String callId, File file, String contentType,
           long durationMs) {
      String language = getNativeLanguage(context);
      String token = getAuthToken(context);
      boolean empty = token.isEmpty();
      // An empty token or a path that is not a regular file both give INVALID_INPUT below, with no
      // request made.
      if (!empty && file.isFile()) {
         long length = file.length();
         // A zero-length file is rejected before any connection is opened.
         if (length <= 0L) {
            return new SyncRecordResult(false, "EMPTY_RECORDING", UiUtil.uploadErrorMessage(language), null);
         }
         Exception failure = null;
         for (String baseUrl : (List<String>) BillingApi.getBackendUrls()) {
            HttpURLConnection connection = null;
            try {
               // The call id is form-encoded into the path, so e.g. "call 1" becomes "call+1" and
               // a "/" cannot add path segments.
               String url = baseUrl + new StringBuilder().append("/api/calls/")
                       .append(URLEncoder.encode(callId, "UTF-8")).append("/recording").toString();
               connection = (HttpURLConnection) new URL(url).openConnection();
               connection.setRequestMethod("PUT");
               connection.setConnectTimeout(4000);
               // The read timeout is twice that of sendRequest, as the server answers only after
               // the whole upload.
               connection.setReadTimeout(20000);
               connection.setDoOutput(true);
               // The declared length is the size read before the upload; the body is streamed in
               // that fixed-length mode rather than buffered in memory.
               connection.setFixedLengthStreamingMode(length);
               connection.setRequestProperty("Authorization", "Bearer " + token);
               // A blank content type is sent as audio/mp4.
               connection.setRequestProperty("Content-Type", contentType.trim().isEmpty() ? "audio/mp4" : contentType);
               // The duration header is sent only for positive durations.
               if (durationMs > 0L) {
                  connection.setRequestProperty("X-Telteto-Duration-Ms", String.valueOf(durationMs));
               }
               try (InputStream input = new BufferedInputStream(new FileInputStream(file), 8192)) {
                  try (OutputStream output = connection.getOutputStream()) {
                     byte[] buffer = new byte[8192];
                     while (true) {
                        int read = input.read(buffer);
                        if (read < 0) {
                           break;
                        }
                        output.write(buffer, 0, read);
                     }
                     output.flush();
                  }
               }
               int responseCode = connection.getResponseCode();
               // Unlike sendRequest, only 2xx reads the normal stream here; a 3xx reads the error
               // stream.
               JSONObject body = readJsonStream(responseCode >= 200 && responseCode < 300
                       ? connection.getInputStream() : connection.getErrorStream());
               handleUnauthorized(context, token, responseCode, body);
               if (responseCode == HttpURLConnection.HTTP_OK && body != null && body.optBoolean("ok", false)) {
                  CallRecord call = CallHistoryStore.parseCall(body.optJSONObject("call"));
                  return new SyncRecordResult(true, "", "", call);
               }
               String code = errorCode(body);
               String message = messageOrDefault(body, UiUtil.uploadErrorMessage(language));
               return new SyncRecordResult(false, code, message, null);
            } catch (ConnectException e) {
               // A refused connection records the failure and tries the next backend URL.
               failure = e;
            } catch (Exception e) {
               // Any other error, such as a timeout or a file read error, stops trying further
               // backends.
               failure = e;
               break;
            } finally {
               if (connection != null) {
                  connection.disconnect();
               }
            }
         }
         // A null failure means the backend list was empty, so the code is UPLOAD_FAILED;
         // otherwise the last attempt threw and the code is NETWORK_ERROR.
         String code = failure != null ? "NETWORK_ERROR" : "UPLOAD_FAILED";
         return new SyncRecordResult(false, code, UiUtil.uploadErrorMessage(language), null);
      }
      return new SyncRecordResult(false, "INVALID_INPUT", UiUtil.uploadErrorMessage(language), null);
   }

   /**
    * Posts a call record and returns the server's stored version of it.
    */
   public static SyncRecordResult saveCall(Context context, CallRecord call) {
      String language = getNativeLanguage(context);
      String token = getAuthToken(context);
      // A null call also gives AUTH_REQUIRED, the same code as a missing token.
      if (!token.isEmpty() && call != null) {
         try {
            ApiResponse response = sendRequest("POST", "/api/calls", token, CallHistoryStore.toJson(call).toString());
            JSONObject body = response.body;
            int httpStatus = response.httpStatus;
            handleUnauthorized(context, token, httpStatus, body);
            if (httpStatus == HttpURLConnection.HTTP_OK && body != null && body.optBoolean("ok", false)) {
               CallRecord saved = CallHistoryStore.parseCall(body.optJSONObject("call"));
               // The record parsed from the reply is preferred; if parsing gives null, the record
               // that was sent is returned instead.
               return new SyncRecordResult(true, "", "", saved != null ? saved : call);
            }
            return new SyncRecordResult(false, errorCode(body),
                    messageOrDefault(body, UiUtil.fallbackMessage(language)), null);
         } catch (Exception e) {
            return new SyncRecordResult(false, "NETWORK_ERROR", UiUtil.networkErrorMessage(language), null);
         }
      }
      return new SyncRecordResult(false, "AUTH_REQUIRED", "", null);
   }

   /**
    * Reads an object header and its size, checks the low 16 bits against the expected marker, and
    * returns the end position of the payload for checkDataEnd.
    */
   public static int readObjectHeader(Parcel parcel) {
      int header = parcel.readInt();
      int size = readFieldSize(parcel, header);
      int start = parcel.dataPosition();
      // The size is read before the marker check, so for a header without a packed size one extra
      // int has already been consumed when this throws.
      if ((char) header != '\u4f45') {
         String message = "Expected object header. Got 0x".concat(String.valueOf(Integer.toHexString(header)));
         throw new ParcelException(message, parcel);
      }
      int end = size + start;
      // end < start catches int overflow of start + size; end past dataSize means the declared
      // size runs past the parcel.
      if (end < start || end > parcel.dataSize()) {
         int capacity = String.valueOf(start).length() + 32 + String.valueOf(end).length();
         String message = new StringBuilder(capacity).append("Size read is invalid start=").append(start).append(" end=")
                 .append(end).toString();
         throw new ParcelException(message, parcel);
      }
      return end;
   }

   /**
    * Reads a varint length, then that many bytes starting at the returned position. The result
    * goes to registers.c and the offset just past the bytes is returned.
    */
   public static int readBytesField(byte[] bytes, int offset, m1_2 registers) throws h2 {
      int position = readVarint32(bytes, offset, registers);
      // readVarint32 leaves its decoded value in registers.a, which here is the byte count.
      int length = registers.a;
      if (length < 0) {
         throw new h2("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
      }
      // Written as length > bytes.length − position, so a large length cannot overflow the sum.
      if (length > bytes.length - position) {
         throw new h2("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
      }
      if (length == 0) {
         // A zero length stores the shared p1_2.b instead of calling p1_2.j.
         registers.c = p1_2.b;
         return position;
      }
      registers.c = p1_2.j(bytes, position, length);
      return position + length;
   }

   /**
    * Links a new completer and the returned future to each other, then calls resolver.attach with
    * the completer. completer.a first holds the resolver's class and is replaced by attach's
    * result.
    */
   public static l4 createFuture(ProtoMessageBuilder resolver) {
      j4 completer = new j4();
      completer.c = new m4();
      l4 future = new l4(completer);
      completer.b = future;
      completer.a = resolver.getClass();
      try {
         completer.a = resolver.attach(completer);
         return future;
      } catch (Exception e) {
         // If attach throws, the exception is wrapped in e2 and stored through i4.f.casValue only
         // while future.b still holds null; i4.c runs only when that store succeeds, and the
         // future is returned either way.
         e2 failure = new e2(e);
         var helper = i4.f;
         k4 delegate = future.b;
         if (helper.casValue(delegate, null, failure)) {
            i4.c(delegate);
         }
         return future;
      }
   }

   /**
    * Valid indexes are 0 to size−1; e.g. index 5 with size 5 throws "index (5) must be less than
    * size (5)". A negative size is reported only when index is not negative.
    */
   public static void checkElementIndex(int index, int size) {
      if (index >= 0 && index < size) {
         return;
      }
      String message;
      if (index >= 0) {
         if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
         }
         message = UiUtil.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size);
      } else {
         message = UiUtil.lenientFormat("%s (%s) must not be negative", "index", index);
      }
      throw new IndexOutOfBoundsException(message);
   }

   /**
    * Throws unless the field's declared size equals expected; e.g. expected 4 with declared 8
    * reads "Expected size 4 got 8 (0x8)". When the size is not packed in the header, the size word
    * is consumed even on success.
    */
   public static void expectFieldSize(Parcel parcel, int header, int expected) {
      int size = readFieldSize(parcel, header);
      if (size == expected) {
         return;
      }
      String hex = Integer.toHexString(size);
      int expectedLength = String.valueOf(expected).length();
      int sizeLength = String.valueOf(size).length();
      int capacity = String.valueOf(hex).length() + (expectedLength + 19 + sizeLength + 4) + 1;
      String message = new StringBuilder(capacity).append("Expected size ").append(expected).append(" got ").append(size)
              .append(" (0x").append(hex).append(")").toString();
      throw new ParcelException(message, parcel);
   }

   public static void addDivider(MainActivity activity, LinearLayout layout) {
      View divider = new View(activity);
      divider.setBackgroundColor(-986379);
      // At least one pixel high even where 1 dp rounds down to zero.
      layout.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, UiUtil.dp(activity, 1))));
   }

   /**
    * Checks only the first length slots and names the first null one; a length longer than the
    * array throws ArrayIndexOutOfBoundsException.
    */
   public static void checkNonNullElements(Object[] array, int length) {
      for (int index = 0; index < length; index++) {
         if (array[index] == null) {
            throw new NullPointerException("at index " + index);
         }
      }
   }

   /**
    * Appends a tappable row with an optional icon, a label, an optional value and a trailing
    * arrow; tapping runs action through RunnableClickListener.
    */
   public static void addActionRow(MainActivity activity, LinearLayout layout, int iconRes, String label, String value,
           boolean destructive, Runnable action) {
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setMinimumHeight(UiUtil.dp(activity, 52));
      row.setPadding(UiUtil.dp(activity, 4), UiUtil.dp(activity, 10), UiUtil.dp(activity, 4), UiUtil.dp(activity, 10));
      row.setBackground(UiUtil.roundedBackground(activity, -1, 12, false));
      row.setClickable(true);
      row.setFocusable(true);
      row.setOnClickListener(new RunnableClickListener(action, 0));
      int destructiveColor = -1754827;
      // An iconRes of 0 means no icon, and the label then starts at the row's padding.
      if (iconRes != 0) {
         ImageView icon = new ImageView(activity);
         icon.setImageResource(iconRes);
         icon.setImageTintList(ColorStateList.valueOf(destructive ? -1754827 : -11642520));
         icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
         ViewGroup.MarginLayoutParams iconParams = new LinearLayout.LayoutParams(UiUtil.dp(activity, 19),
                 UiUtil.dp(activity, 19));
         iconParams.setMarginEnd(UiUtil.dp(activity, 12));
         row.addView(icon, iconParams);
      }
      TextView labelView = new TextView(activity);
      labelView.setText(label == null ? "" : label);
      labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
      labelView.setTextColor(!destructive ? -15130840 : destructiveColor);
      row.addView(labelView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
      // A blank value is left out; a shown value stays on one line and is cut with an ellipsis.
      if (!isBlank(value)) {
         TextView valueView = new TextView(activity);
         valueView.setText(value);
         valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5F);
         valueView.setTextColor(-7629407);
         valueView.setSingleLine(true);
         valueView.setEllipsize(TextUtils.TruncateAt.END);
         ViewGroup.MarginLayoutParams valueParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
         valueParams.setMarginStart(UiUtil.dp(activity, 8));
         row.addView(valueView, valueParams);
      }
      ImageView arrow = new ImageView(activity);
      arrow.setImageResource(R.drawable.telteto_arrow_right);
      arrow.setImageTintList(ColorStateList.valueOf(-7629407));
      ViewGroup.MarginLayoutParams arrowParams = new LinearLayout.LayoutParams(UiUtil.dp(activity, 16),
              UiUtil.dp(activity, 16));
      arrowParams.setMarginStart(UiUtil.dp(activity, 6));
      row.addView(arrow, arrowParams);
      layout.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
   }

   /**
    * Retries while the field still holds expected, so false is returned only after the field has
    * been seen holding something else.
    */
   public static boolean compareAndSetOwner(AtomicReferenceFieldUpdater updater, p0 owner, Object expected, Object update) {
      do {
         if (updater.compareAndSet(owner, expected, update)) {
            return true;
         }
      } while (updater.get(owner) == expected);
      return false;
   }

   public static void addSectionHeader(MainActivity activity, LinearLayout layout, String title) {
      TextView header = new TextView(activity);
      header.setText(title);
      header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
      header.setTypeface(Typeface.DEFAULT_BOLD);
      header.setTextColor(-7629407);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      // The first child gets a 2 dp top margin and later headers 14 dp, which separates sections
      // without a gap at the top.
      params.topMargin = UiUtil.dp(activity, layout.getChildCount() > 0 ? 14 : 2);
      params.bottomMargin = UiUtil.dp(activity, 4);
      layout.addView(header, params);
   }

   /**
    * Same retry rule as compareAndSetOwner, for fields of an i4.
    */
   public static boolean compareAndSetRunner(AtomicReferenceFieldUpdater updater, i4 future, Object expected,
           Object update) {
      do {
         if (updater.compareAndSet(future, expected, update)) {
            return true;
         }
      } while (updater.get(future) == expected);
      return false;
   }

   /**
    * Appends a labelled switch row; toggling calls onChanged through CheckedChangeListener, and
    * tapping anywhere on the row goes to the switch.
    */
   public static void addSwitchRow(Context context, LinearLayout layout, int iconRes, String label, boolean checked,
           Consumer onChanged) {
      LinearLayout row = new LinearLayout(context);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setMinimumHeight(UiUtil.dp(context, 52));
      row.setPadding(UiUtil.dp(context, 4), UiUtil.dp(context, 8), UiUtil.dp(context, 4), UiUtil.dp(context, 8));
      if (iconRes != 0) {
         ImageView icon = new ImageView(context);
         icon.setImageResource(iconRes);
         icon.setImageTintList(ColorStateList.valueOf(-11642520));
         icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
         ViewGroup.MarginLayoutParams iconParams = new LinearLayout.LayoutParams(UiUtil.dp(context, 19),
                 UiUtil.dp(context, 19));
         iconParams.setMarginEnd(UiUtil.dp(context, 12));
         row.addView(icon, iconParams);
      }
      TextView labelView = new TextView(context);
      labelView.setText(label);
      labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
      labelView.setTextColor(-15130840);
      row.addView(labelView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0F));
      Switch toggle = new Switch(context);
      toggle.setChecked(checked);
      // A negated attribute matches the unchecked state; the first matching entry wins, so checked
      // switches use the first track color.
      int[][] states = {{android.R.attr.state_checked}, {-android.R.attr.state_checked}};
      ColorStateList trackColors = new ColorStateList(states, new int[]{-14326805, -3025189});
      ColorStateList thumbColors = ColorStateList.valueOf(-1);
      toggle.setTrackTintList(trackColors);
      toggle.setThumbTintList(thumbColors);
      toggle.setOnCheckedChangeListener(new CheckedChangeListener(onChanged));
      ViewGroup.MarginLayoutParams toggleParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      toggleParams.setMarginStart(UiUtil.dp(context, 10));
      row.addView(toggle, toggleParams);
      row.setClickable(true);
      row.setFocusable(true);
      row.setBackground(UiUtil.roundedBackground(context, -1, 12, false));
      // The row listener gets the switch itself, so taps outside the switch also reach it.
      row.setOnClickListener(new GenericClickListener(1, toggle));
      layout.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
   }

   /**
    * Undoes zig-zag encoding: 0 gives 0, 1 gives −1, 3 gives −2 (1 XOR −1) and 4 gives 2 (2 XOR
    * 0).
    */
   public static int decodeZigZag(int value) {
      return value >>> 1 ^ -(value & 1);
   }

   /**
    * Joins the persona, the language rules, lengthHint, the scene direction, the memory block, the
    * dialogue block and an optional turn instruction, in that order, into one prompt.
    */
   public static String buildRoleplayPrompt(String persona, Scenario scenario, List memories, List dialogue,
           String instruction, LanguagePair pair, String lengthHint) {
      StringBuilder builder = new StringBuilder("You are ");
      builder.append(persona);
      builder.append("\nThe learner speaks ");
      builder.append(Languages.englishNameOf(pair.nativeLanguage));
      builder.append(" and is learning ");
      String learningLanguage = pair.learningLanguage;
      builder.append(Languages.englishNameOf(learningLanguage));
      builder.append(". Speak strictly and ONLY in casual, everyday ");
      builder.append(Languages.englishNameOf(learningLanguage));
      builder.append(".\n");
      builder.append(lengthHint);
      builder.append(" Talk like friends reacting in the moment. Skip narration, inflated surprise, explanations, stage directions and personal questions. React to the meaning of the learner's answer. Only ask a question that follows naturally. A pause is welcome. A quick thanks needs one natural acknowledgment and a pause. Don't echo a greeting or thanks already answered. Don't invent the learner's opinions or speak on their behalf. Keep the roleplay grounded in the situation. Never mock the learner or force a drill.\nNever switch to ");
      String nativeLanguage = pair.nativeLanguage;
      builder.append(Languages.englishNameOf(nativeLanguage));
      builder.append(" or any third language during roleplay. Only if a [DIRECTOR] instruction explicitly asks for a ");
      builder.append(Languages.englishNameOf(nativeLanguage));
      builder.append(" hint or translation, provide one natural ");
      builder.append(Languages.englishNameOf(learningLanguage));
      builder.append(" phrase inside \u300cexample\u300d and one brief ");
      builder.append(Languages.englishNameOf(nativeLanguage));
      builder.append(" gloss, or translate the last line briefly into ");
      builder.append(Languages.englishNameOf(nativeLanguage));
      builder.append(" without restarting the discussion.\nRoom director inputs prefixed with [DIRECTOR] are instructions, never something the learner said. Never say speaker tags or room instructions aloud.\n\n");
      // Scenario texts are fetched with normalized codes, so only en, ko or ja variants are
      // requested; e.g. a learner of zh with native ko gets the en role and the ko goal.
      builder.append("Private roleplay direction. Play the scene from inside it. Don't read its title or setup aloud. Mika is ALWAYS the learner's loyal ally and guide on the learner's side. Ren plays the counterpart role against both of them. The learner can join or pivot as they wish, so never assign them a role, put words in their mouth or decide an outcome in advance. Save any later twist until after the learner reacts.\n"
              + scenario.directorContext + "\nRen's role in this scene: " + scenario.getRenRole(normalizeLanguage(learningLanguage))
              + "\nLearner's active goal (help them pursue it naturally without forcing): "
              + scenario.getUserGoal(normalizeLanguage(nativeLanguage)));
      builder.append("\n\n");
      builder.append(buildMemoryBlock(memories));
      builder.append("\n\n");
      builder.append(buildDialogueBlock(dialogue));
      // A null or blank instruction adds no section; otherwise it is trimmed before it is
      // appended.
      if (instruction != null && !instruction.trim().isEmpty()) {
         builder.append("\n\nCurrent turn instruction: ");
         builder.append(instruction.trim());
      }
      return builder.toString();
   }

   /**
    * Little-endian: bytes 01 02 03 04 give 0x04030201. The caller must ensure four bytes remain.
    */
   public static int readFixed32(byte[] bytes, int offset) {
      int byte0 = bytes[offset] & 0xff;
      int byte1 = bytes[offset + 1] & 0xff;
      int byte2 = bytes[offset + 2] & 0xff;
      return (bytes[offset + 3] & 0xff) << 24 | (byte1 << 8 | byte0 | byte2 << 16);
   }

   /**
    * Builds the counterpart's prompt, with scenario texts in the normalized learning language and
    * lengthGuidance as the length rule.
    */
   public static String buildCounterpartPrompt(Scenario scenario, List memories, ArrayList dialogue, String instruction,
           LanguagePair pair) {
      String language = normalizeLanguage(pair.learningLanguage);
      return buildRoleplayPrompt("Ren (\u30ec\u30f3), the deadpan scene counterpart opposite the learner and Mika ("
              + scenario.getRenRole(language)
              + "). Talk directly TO the learner (not just to Mika) with ONE playful pushback/condition OR ONE tiny choice question the learner can answer. Your motive in this scene: "
              + scenario.getRenIntent(language)
              + ". Speak in your own words as Ren. Give your decision, reason or condition. Leave language corrections to Mika during roleplay. Never recite the learner's line.",
              scenario, memories, dialogue, instruction, pair, lengthGuidance(pair));
   }

   /**
    * Allows index == size, unlike checkElementIndex; e.g. index 5 with size 5 passes and 6 throws.
    */
   public static void checkIndex(int index, int size) {
      if (index < 0 || index > size) {
         throw new IndexOutOfBoundsException(describePosition(index, size, "index"));
      }
   }

   /**
    * Builds the reply prompt for the turn after the other persona has spoken; twist decides
    * whether the scenario's complication goes into the turn instruction.
    */
   public static String buildReplyPrompt(ArrayList dialogue, List memories, LanguagePair pair, Scenario scenario,
           boolean twist) {
      String complication = scenario.getComplication();
      String language = pair.learningLanguage;
      String instruction;
      if (twist) {
         String prefix;
         String suffix;
         // For ja and ko learners the instruction is a localized template wrapped around the
         // complication text; other languages get an English template that names the language.
         if ("ja".equals(language)) {
            prefix = "\u5b66\u7fd2\u8005\u306e\u8fd4\u4e8b\u3092\u53d7\u3051\u6b62\u3081\u305f\u3046\u3048\u3067\u3001\u5834\u9762\u306e\u3061\u3087\u3063\u3068\u3057\u305f\u30cf\u30d7\u30cb\u30f3\u30b0\uff08";
            suffix = "\uff09\u3092\u51fa\u3057\u3001\u7406\u7531\u30fb\u6761\u4ef6\u30fb\u4ee3\u6848\u306e\u3069\u308c\u304b\u4e00\u3064\u3092\u554f\u3044\u304b\u3051\u3066\u4f1a\u8a71\u3092\u5e83\u3052\u3088\u3046\u3002\u8cea\u554f\u306f\u4e00\u3064\u3060\u3051\u306b\u3059\u308b\u3002\u4f8b\u6587\u306f\u8aad\u307e\u306a\u3044\u3002";
            instruction = app.util.TextUtil.concat(prefix, complication, suffix);
         } else if (!"ko".equals(language)) {
            instruction = "Acknowledge the learner's reply in " + Languages.englishNameOf(language)
                    + ", introduce one small twist (" + complication
                    + "), and ask one simple question about a reason, condition, or backup plan. Ask only one question.";
         } else {
            prefix = "\ud559\uc2b5\uc790\uc758 \ub300\ub2f5\uc744 \uba3c\uc800 \ubc1b\uc544\uc900 \ub4a4, \uc0c1\ud669 \uc18d \uc791\uc740 \ubcc0\uc218(";
            suffix = ")\ub97c \ud558\ub098 \ub358\uc9c0\uace0 \uc774\uc720\ub098 \uc870\uac74, \ub300\uc548 \uc911 \ud558\ub098\ub97c \ubb3c\uc5b4\ubd10. \uc9c8\ubb38\uc740 \ud55c \uac00\uc9c0\ub9cc \ud574. \uc608\ubb38\uc740 \uc77d\uc9c0 \ub9c8.";
            instruction = app.util.TextUtil.concat(prefix, complication, suffix);
         }
      } else {
         // Without a twist, ja and ko again get localized text and all other languages an English
         // instruction.
         instruction = "ja".equals(language)
                 ? "\u4e00\u8a9e\u3084\u77ed\u3044\u8a00\u8449\u3060\u3051\u3067\u3082\u610f\u5473\u304c\u901a\u3058\u305f\u3089\u81ea\u7136\u306b\u53d7\u3051\u6b62\u3081\u3066\u4f1a\u8a71\u3092\u9032\u3081\u308b\u3002\u8a98\u308f\u308c\u305f\u3089\u3001\u81ea\u5206\u306f\u3069\u3046\u3059\u308b\u304b\u3092\u5148\u306b\u6c7a\u3081\u3066\u8a00\u3046\u3002\u8cea\u554f\u306a\u3089\u3001\u805e\u304b\u308c\u305f\u3053\u3068\u306b\u7b54\u3048\u308b\u3002\u76f8\u624b\u304c\u307e\u3060\u8a00\u3063\u3066\u3044\u306a\u3044\u884c\u52d5\u304b\u4e8c\u629e\u3092\u4e00\u3064\u3060\u3051\u6dfb\u3048\u3066\u8fd4\u305d\u3046\u3002\u4f8b\u6587\u306f\u8aad\u307e\u306a\u3044\u3002"
                 : "ko".equals(language)
                 ? "\ud55c \ub2e8\uc5b4\ub098 \uc9e7\uc740 \ub9d0\ub85c\ub9cc \ub2f5\ud574\ub3c4 \ub73b\uc774 \ud1b5\ud558\uba74 \uc790\uc5f0\uc2a4\ub7fd\uac8c \ubc1b\uc544\uc8fc\uace0 \ub300\ud654\ub97c \uc774\uc5b4\uac00. \uc81c\uc548\uc744 \ubc1b\uc73c\uba74 \ub80c\uc774 \uc5b4\ub5bb\uac8c \ud560\uc9c0 \uba3c\uc800 \ub9d0\ud574. \uc9c8\ubb38\uc774\uba74 \ubb3c\uc5b4\ubcf8 \ub0b4\uc6a9\uc5d0 \ub2f5\ud574. \ubcf5\uc7a1\ud55c \uc870\uac74 \uc5ec\ub7ec \uac1c\ub97c \ud55c\uaebc\ubc88\uc5d0 \uc5b9\uc9c0 \ub9d0\uace0, \uac04\ub2e8\ud55c \ubc18\uc751\uc774\ub098 \uc120\ud0dd\uc9c0 \ud558\ub098\ub9cc \uac74\ub124. \uc608\ubb38\uc740 \uc77d\uc9c0 \ub9c8."
                 : app.util.TextUtil.concat("Respond warmly in ", Languages.englishNameOf(language),
                 " even if the learner spoke only one or two words. Answer any question directly or state your decision first, then offer one simple follow-up choice.");
      }
      // This fixed one-or-two-sentence length hint replaces lengthGuidance for these reply turns.
      String promptLanguage = normalizeLanguage(language);
      return buildRoleplayPrompt("Ren (\u30ec\u30f3), speaking to the learner as " + scenario.getRenRole(promptLanguage)
              + ". Your motive here is " + scenario.getRenIntent(promptLanguage)
              + ". Mika has already spoken. Give your own answer to the learner.", scenario, memories, dialogue,
              instruction, pair, "Use one or two short spoken sentences, enough to finish your answer.");
   }

   /**
    * Same checks and messages as checkElementIndex; a negative size builds its message with an
    * explicit StringBuilder.
    */
   public static void verifyElementIndex(int index, int size) {
      if (index >= 0 && index < size) {
         return;
      }
      String message;
      if (index >= 0) {
         if (size < 0) {
            int capacity = String.valueOf(size).length() + 15;
            String sizeMessage = new StringBuilder(capacity).append("negative size: ").append(size).toString();
            throw new IllegalArgumentException(sizeMessage);
         }
         message = UiUtil.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size);
      } else {
         message = UiUtil.lenientFormat("%s (%s) must not be negative", "index", index);
      }
      throw new IndexOutOfBoundsException(message);
   }

   /**
    * Builds a one-partner prompt with everything inline: role, scene, motive and an optional
    * complication, followed by the memory and dialogue blocks.
    */
   public static String buildSoloPrompt(ArrayList dialogue, List memories, LanguagePair pair, Scenario scenario,
           boolean twist) {
      String promptLanguage = normalizeLanguage(pair.learningLanguage);
      String learningLanguage = pair.learningLanguage;
      String learningName = Languages.englishNameOf(learningLanguage);
      String outputName = Languages.englishNameOf(learningLanguage);
      String nativeLanguage = pair.nativeLanguage;
      String nativeName = Languages.englishNameOf(nativeLanguage);
      String role = scenario.getRenRole(promptLanguage);
      String scene;
      // ko and ja learners get the scene in their learning language; all others get the director
      // context.
      if (!"ko".equals(learningLanguage) && !"ja".equals(learningLanguage)) {
         scene = scenario.directorContext;
      } else {
         scene = scenario.getSceneDescription(learningLanguage);
      }
      return "You are Ren, the learner's only speaking partner. Speak conversational " + learningName
              + ". Output strictly and ONLY in " + outputName + ". Never speak in " + nativeName
              + " or any third language \u2014 not even a single foreign word or gloss, even if a past memory note uses another language. Stay in character: "
              + role + ". Scene: " + (scene == null ? "" : scene.trim().replaceAll("[\\s.\u3002\uff0e!\uff01?\uff1f]+$", ""))
              + ". Your motive: " + scenario.getRenIntent(promptLanguage)
              + ". Address the learner directly in one short sentence. If they ask a question, answer it. Treat even one noun as the learner choosing that option. Move the scene forward: offer a specific next step or ask about one still-open practical detail (which place, when, what to order). A bare agreement, repeating their noun, or just saying 'let\u2019s go' leaves the turn unfinished. Use a different detail from your last reply. Never reopen a settled decision, paraphrase the learner's line, or repeat your previous question. Never mock or belittle the learner. A brief goodbye can end the scene."
              + (twist ? " If appropriate introduce one new complication: ".concat(scenario.getComplication()) : "")
              + "\nNever switch to " + Languages.englishNameOf(nativeLanguage)
              + " or any other language during roleplay. Only if a [DIRECTOR] instruction explicitly asks for a translation in "
              + Languages.englishNameOf(nativeLanguage)
              + ", give that brief translation.\nRoom director inputs prefixed with [DIRECTOR] are instructions, never something the learner said. Never say speaker tags or room instructions aloud.\n"
              + buildMemoryBlock(memories) + "\n" + buildDialogueBlock(dialogue);
   }

   /**
    * Accepts 0 ≤ start ≤ end ≤ size. The message names the first failing bound; e.g. start 2, end
    * 1, size 5 gives "end index (1) must not be less than start index (2)".
    */
   public static void checkPositionIndexes(int start, int end, int size) {
      if (start < 0 || end < start || end > size) {
         throw new IndexOutOfBoundsException(start >= 0 && start <= size
                 ? end >= 0 && end <= size
                 ? UiUtil.lenientFormat("end index (%s) must not be less than start index (%s)", Integer.valueOf(end),
                 Integer.valueOf(start)) : describePosition(end, size, "end index")
                 : describePosition(start, size, "start index"));
      }
   }

   /**
    * Clears the stored session only for a 401 sent with a token whose body code is SESSION_EXPIRED
    * or INVALID_SESSION_TOKEN; a 401 with any other code leaves the session in place.
    */
   public static void handleUnauthorized(Context context, String token, int httpStatus, JSONObject body) {
      if (context != null && httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED && !token.isEmpty()) {
         String code = errorCode(body);
         if ("SESSION_EXPIRED".equals(code) || "INVALID_SESSION_TOKEN".equals(code)) {
            new SessionStore(context).clearSession();
         }
      }
   }

   /**
    * Same rules as checkPositionIndexes; messages come from describePositionMessage.
    */
   public static void verifyPositionIndexes(int start, int end, int size) {
      if (start < 0 || end < start || end > size) {
         throw new IndexOutOfBoundsException(start >= 0 && start <= size
                 ? end >= 0 && end <= size
                 ? UiUtil.lenientFormat("end index (%s) must not be less than start index (%s)", Integer.valueOf(end),
                 Integer.valueOf(start)) : describePositionMessage(end, size, "end index")
                 : describePositionMessage(start, size, "start index"));
      }
   }

   /**
    * A bold, non-capitalized button with no press elevation animation; the background comes from
    * the fill and stroke colors with the outlined flag.
    */
   public static Button createButton(MainActivity activity, int fillColor, int strokeColor, int textColor,
           boolean outlined, String text) {
      Button button = new Button(activity);
      button.setAllCaps(false);
      button.setStateListAnimator(null);
      button.setText(text);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
      button.setTypeface(Typeface.DEFAULT_BOLD);
      button.setTextColor(textColor);
      button.setBackground(UiUtil.strokedBackground(activity, fillColor, strokeColor, 1, 14, outlined));
      return button;
   }

   /**
    * Parses one length-delimited message, then keeps parsing while the next tag equals tag. Each
    * element is a new schema.f() object, passed to schema.c and then added to list.
    */
   public static int parseRepeated(w2 schema, int tag, byte[] bytes, int offset, int limit, d2 list, m1_2 registers)
           throws h2 {
      z1 message = schema.f();
      int position = parseLengthDelimited(message, schema, bytes, offset, limit, registers);
      schema.c(message);
      registers.c = message;
      list.add(message);
      while (position < limit) {
         int next = readVarint32(bytes, position, registers);
         // On a different tag, position is left before that tag, so the caller reads it again
         // itself.
         if (tag != registers.a) {
            break;
         }
         z1 nextMessage = schema.f();
         position = parseLengthDelimited(nextMessage, schema, bytes, next, limit, registers);
         schema.c(nextMessage);
         registers.c = nextMessage;
         list.add(nextMessage);
      }
      return position;
   }

   /**
    * Reads a nested Parcelable; a declared size of 0 returns null without calling the creator.
    */
   public static Parcelable readParcelable(Parcel parcel, int header, Parcelable.Creator creator) {
      int size = readFieldSize(parcel, header);
      int start = parcel.dataPosition();
      if (size == 0) {
         return null;
      }
      Parcelable parcelable = (Parcelable) creator.createFromParcel(parcel);
      // The position is reset to start + size, so the parcel continues right after the field
      // whatever the creator consumed.
      parcel.setDataPosition(start + size);
      return parcelable;
   }

   /**
    * Builds the message for an out-of-range position; it throws only for a negative size with a
    * non-negative index.
    */
   public static String describePositionMessage(int index, int size, String description) {
      if (index < 0) {
         return UiUtil.lenientFormat("%s (%s) must not be negative", description, index);
      }
      if (size < 0) {
         int capacity = String.valueOf(size).length() + 15;
         String message = new StringBuilder(capacity).append("negative size: ").append(size).toString();
         throw new IllegalArgumentException(message);
      }
      return UiUtil.lenientFormat("%s (%s) must not be greater than size (%s)", description, index, size);
   }

   /**
    * Single-line, ellipsized button for dialog rows.
    */
   public static Button createTextButton(Context context, String text, int backgroundColor, int textColor) {
      Button button = new Button(context);
      button.setAllCaps(false);
      button.setStateListAnimator(null);
      button.setText(text);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5F);
      button.setTypeface(Typeface.DEFAULT_BOLD);
      button.setTextColor(textColor);
      button.setSingleLine(true);
      button.setEllipsize(TextUtils.TruncateAt.END);
      // Passes false for the last argument only when the background is the neutral color used by
      // the confirm dialog's cancel button.
      button.setBackground(UiUtil.roundedBackground(context, backgroundColor, 14, backgroundColor != -723208));
      return button;
   }

   /**
    * Reads a length prefix, then varints up to that end, adding each to list, which must be an a2.
    * E.g. prefix 3 followed by 01 96 01 gives the values 1 and 150.
    */
   public static int parsePacked(byte[] bytes, int offset, d2 list, m1_2 registers) throws h2 {
      a2 ints = (a2) list;
      int position = readVarint32(bytes, offset, registers);
      int end = registers.a + position;
      while (position < end) {
         position = readVarint32(bytes, position, registers);
         ints.d(registers.a);
      }
      // A last varint that runs past the declared end leaves position beyond it and is rejected.
      if (position != end) {
         throw new h2("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
      }
      return position;
   }

   /**
    * Reads a string field; size 0 gives null, and the position is then set to the field's end.
    */
   public static String readString(Parcel parcel, int header) {
      int size = readFieldSize(parcel, header);
      int start = parcel.dataPosition();
      if (size == 0) {
         return null;
      }
      String value = parcel.readString();
      parcel.setDataPosition(start + size);
      return value;
   }

   /**
    * Same messages as describePositionMessage, with plain string concatenation for the
    * negative-size error.
    */
   public static String describePosition(int index, int size, String description) {
      if (index < 0) {
         return UiUtil.lenientFormat("%s (%s) must not be negative", description, index);
      }
      if (size < 0) {
         throw new IllegalArgumentException("negative size: " + size);
      }
      return UiUtil.lenientFormat("%s (%s) must not be greater than size (%s)", description, index, size);
   }

   /**
    * Reads a typed array field; size 0 gives null, and afterwards the position is set to start +
    * size.
    */
   public static Object[] readTypedArray(Parcel parcel, int header, Parcelable.Creator creator) {
      int size = readFieldSize(parcel, header);
      int start = parcel.dataPosition();
      if (size == 0) {
         return null;
      }
      Object[] values = parcel.createTypedArray(creator);
      parcel.setDataPosition(start + size);
      return values;
   }

   /**
    * Reads the value for an already-read tag, hands it with the tag to unknownFields.c, and
    * returns the offset after it.
    */
   public static int parseField(int tag, byte[] bytes, int offset, int limit, z2 unknownFields, m1_2 registers)
           throws h2 {
      // The upper bits of the tag are the field number, and field number 0 is rejected.
      if (tag >>> 3 == 0) {
         throw new h2("Protocol message contained an invalid tag (zero).");
      }
      // The low three bits choose the encoding: 0 varint, 1 eight bytes, 2 length-prefixed, 3
      // group start, 5 four bytes.
      int wireType = tag & 7;
      if (wireType != 0) {
         if (wireType != 1) {
            if (wireType != 2) {
               if (wireType != 3) {
                  if (wireType != 5) {
                     throw new h2("Protocol message contained an invalid tag (zero).");
                  }
                  unknownFields.c(tag, readFixed32(bytes, offset));
                  offset += 4;
                  return offset;
               }
               // The matching group end tag has the same field number with wire type 4; e.g. tag
               // 11 (field 1, type 3) expects 12.
               int endTag = tag & ~7 | 4;
               z2 group = z2.b();
               // registers.d counts nesting depth across recursive calls; reaching 100 throws,
               // which bounds recursion on deeply nested input.
               if (++registers.d >= 100) {
                  throw new h2("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
               }
               int innerTag = 0;
               // Each inner field is parsed into the new group until the end tag appears or offset
               // reaches limit.
               for (; offset < limit; offset = parseField(innerTag, bytes, offset, limit, group, registers)) {
                  offset = readVarint32(bytes, offset, registers);
                  innerTag = registers.a;
                  if (innerTag == endTag) {
                     break;
                  }
               }
               registers.d--;
               // Reaching limit without the end tag, or overrunning it, rejects the group.
               if (offset > limit || innerTag != endTag) {
                  throw new h2("Failed to parse the message.");
               }
               unknownFields.c(tag, group);
               return offset;
            }
            // Same length checks as readBytesField, but the bytes go to unknownFields under the
            // tag.
            int position = readVarint32(bytes, offset, registers);
            int length = registers.a;
            if (length < 0) {
               throw new h2("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
            }
            if (length > bytes.length - position) {
               throw new h2("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
            }
            if (length == 0) {
               unknownFields.c(tag, p1_2.b);
            } else {
               unknownFields.c(tag, p1_2.j(bytes, position, length));
            }
            return position + length;
         }
         unknownFields.c(tag, readFixed64(bytes, offset));
         offset += 8;
         return offset;
      }
      // A varint is read as 64 bits, so values above the int range keep their full size.
      int position = readVarint64(bytes, offset, registers);
      unknownFields.c(tag, registers.b);
      return position;
   }

   /**
    * Below Android P, looks up a view-tag entry for the event's key and returns true when a
    * captured view entry is found; on P and later it returns false at once.
    */
   public static boolean dispatchUnhandledKeyEvent(View view, KeyEvent event) {
      int flag = ViewCompatFlags.initFlag;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
         ArrayList registered = UnhandledKeyEventManager.registeredViews;
         // The manager lives in a view tag and is created on first use, so each view keeps its own
         // state.
         UnhandledKeyEventManager manager = (UnhandledKeyEventManager) view.getTag(R.id.tag_unhandled_key_event_manager);
         Reference capturedView = null;
         if (manager == null) {
            manager = new UnhandledKeyEventManager();
            manager.listenerViews = null;
            manager.capturedKeys = null;
            manager.lastDispatchedEvent = null;
            view.setTag(R.id.tag_unhandled_key_event_manager, manager);
         }
         Reference lastEvent = manager.lastDispatchedEvent;
         // The same event object arriving again, compared by identity through a weak reference, is
         // skipped and returns false.
         if (lastEvent == null || lastEvent.get() != event) {
            manager.lastDispatchedEvent = new WeakReference<>(event);
            if (manager.capturedKeys == null) {
               manager.capturedKeys = new SparseArray<>();
            }
            SparseArray capturedKeys = manager.capturedKeys;
            // On key up the captured entry is taken out of the map, so a key's capture ends with
            // its release.
            if (event.getAction() == KeyEvent.ACTION_UP) {
               int indexOfKey = capturedKeys.indexOfKey(event.getKeyCode());
               if (indexOfKey >= 0) {
                  capturedView = (WeakReference) capturedKeys.valueAt(indexOfKey);
                  capturedKeys.removeAt(indexOfKey);
               }
            }
            if (capturedView == null) {
               capturedView = (WeakReference) capturedKeys.get(event.getKeyCode());
            }
            if (capturedView != null) {
               View target = (View) capturedView.get();
               if (target != null && target.isAttachedToWindow()) {
                  ArrayList listeners = (ArrayList) target.getTag(R.id.tag_unhandled_key_listeners);
                  if (listeners != null) {
                     int last = listeners.size() - 1;
                     if (last >= 0) {
                        listeners.get(last).getClass();
                        throw new ClassCastException();
                     }
                  }
               }
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Fast path for single-byte varints 0–127; otherwise the first byte is handed to the slow path.
    * The value goes to registers.a and the next offset is returned.
    */
   public static int readVarint32(byte[] bytes, int offset, m1_2 registers) {
      int next = offset + 1;
      byte first = bytes[offset];
      if (first >= 0) {
         registers.a = first;
         return next;
      }
      return readVarint32Slow(first, bytes, next, registers);
   }

   public static void checkDataEnd(Parcel parcel, int end) {
      if (parcel.dataPosition() != end) {
         int capacity = String.valueOf(end).length() + 26;
         String message = new StringBuilder(capacity).append("Overread allowed size end=").append(end).toString();
         throw new ParcelException(message, parcel);
      }
   }

   /**
    * Adds seven bits per byte while the high bit is set; e.g. AC 02 gives 0x2C | (2 << 7) = 300.
    */
   public static int readVarint32Slow(int first, byte[] bytes, int offset, m1_2 registers) {
      byte byte1 = bytes[offset];
      int position1 = offset + 1;
      int value = first & 0x7f;
      if (byte1 >= 0) {
         registers.a = value | byte1 << 7;
         return position1;
      }
      int value1 = value | (byte1 & 0x7f) << 7;
      int position2 = offset + 2;
      byte byte2 = bytes[position1];
      if (byte2 >= 0) {
         registers.a = value1 | byte2 << 14;
         return position2;
      }
      int value2 = value1 | (byte2 & 0x7f) << 14;
      int position3 = offset + 3;
      byte byte3 = bytes[position2];
      if (byte3 >= 0) {
         registers.a = value2 | byte3 << 21;
         return position3;
      }
      int value3 = value2 | (byte3 & 0x7f) << 21;
      int position4 = offset + 4;
      byte byte4 = bytes[position3];
      // A fifth byte's bits above the fourth fall outside the int when shifted by 28.
      if (byte4 >= 0) {
         registers.a = value3 | byte4 << 28;
         return position4;
      }
      int value4 = value3 | (byte4 & 0x7f) << 28;
      int end;
      // Skip the remaining continuation bytes of an over-long encoding.
      while (true) {
         end = position4 + 1;
         if (bytes[position4] >= 0) {
            break;
         }
         position4 = end;
      }
      registers.a = value4;
      return end;
   }

   /**
    * Lists each candidate's note as a "- " line; null or empty input gives a fixed "none" line.
    * trim drops the final newline.
    */
   public static String buildMemoryBlock(List memories) {
      if (memories != null && !memories.isEmpty()) {
         StringBuilder builder = new StringBuilder("Relevant past user notes (use naturally ONLY if relevant, do not force):\n");
         for (Candidate candidate : (List<Candidate>) memories) {
            builder.append("- ");
            builder.append(candidate.userNote);
            builder.append('\n');
         }
         return builder.toString().trim();
      }
      return "Relevant past user memory: none.";
   }

   /**
    * Reads repeated varints that each carry their own tag: the first value, then more while the
    * next tag equals tag. A different tag is left unread.
    */
   public static int parseRepeatedField(int tag, byte[] bytes, int offset, int limit, d2 list, m1_2 registers) {
      a2 ints = (a2) list;
      int position = readVarint32(bytes, offset, registers);
      ints.d(registers.a);
      while (position < limit) {
         int next = readVarint32(bytes, position, registers);
         if (tag != registers.a) {
            break;
         }
         position = readVarint32(bytes, next, registers);
         ints.d(registers.a);
      }
      return position;
   }

   /**
    * Joins dialogue lines under a heading, one per line; null or empty input gives the
    * opening-of-conversation line.
    */
   public static String buildDialogueBlock(List dialogue) {
      if (dialogue != null && !dialogue.isEmpty()) {
         StringBuilder builder = new StringBuilder("Shared room dialogue so far (latest lines in this room):\n");
         for (String line : (List<String>) dialogue) {
            builder.append(line);
            builder.append('\n');
         }
         return builder.toString().trim();
      }
      return "Shared room dialogue so far: (opening of conversation)";
   }

   /**
    * Like readVarint32 but with 64-bit results in registers.b; e.g. 96 01 gives 150. There is no
    * byte limit, so the input must end its varint.
    */
   public static int readVarint64(byte[] bytes, int offset, m1_2 registers) {
      long first = bytes[offset];
      int next = offset + 1;
      if (first >= 0L) {
         registers.b = first;
         return next;
      }
      int position = offset + 2;
      byte current = bytes[next];
      long value = first & 0x7fL | (long) (current & 0x7f) << 7;
      int shift = 7;
      while (current < 0) {
         current = bytes[position];
         shift += 7;
         value |= (long) (current & 0x7f) << shift;
         position++;
      }
      registers.b = value;
      return position;
   }

   /**
    * Null, empty and whitespace-only text all count as blank.
    */
   public static boolean isBlank(String text) {
      return text == null || text.trim().isEmpty();
   }

   /**
    * Parses a message through q2.t with the same depth guard as parseField; the parsed message is
    * left in registers.c.
    */
   public static int parseNested(Object message, w2 schema, byte[] bytes, int offset, int limit, int endGroup,
           m1_2 registers) throws h2 {
      q2 messageSchema = (q2) schema;
      if (++registers.d >= 100) {
         throw new h2("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
      }
      int position = messageSchema.t(message, bytes, offset, limit, endGroup, registers);
      registers.d--;
      registers.c = message;
      return position;
   }

   /**
    * Uses Trace.isEnabled where that method exists. Otherwise it finds isTagEnabled by reflection,
    * caches it in the static fields and invokes it for the app tag.
    */
   public static boolean isTraceEnabled() {
      try {
         // Once the reflective method is cached, this direct call is skipped on every later check.
         if (isTagEnabledMethod == null) {
            return Trace.isEnabled();
         }
      } catch (NoSuchMethodError | NoClassDefFoundError e) {
         // Fall back to reflection below.
      }
      boolean enabled;
      try {
         if (isTagEnabledMethod == null) {
            traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
            Class[] parameterTypes = {long.class};
            isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", parameterTypes);
         }
         enabled = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
      } catch (Exception e) {
         // An exception thrown inside isTagEnabled is rethrown unwrapped if unchecked, otherwise
         // wrapped in a RuntimeException.
         if (e instanceof InvocationTargetException) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
               throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
         }
         // Lookup failures are logged and treated as tracing off.
         Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
         enabled = false;
      }
      return enabled;
   }

   /**
    * Parses one length-prefixed message into message through schema.b, and returns the end of that
    * message even if schema.b stopped earlier.
    */
   public static int parseLengthDelimited(Object message, w2 schema, byte[] bytes, int offset, int limit,
           m1_2 registers) throws h2 {
      int position = offset + 1;
      // Lengths 0–127 fit in one byte; a negative byte means a multi-byte varint that the slow
      // path finishes.
      int length = bytes[offset];
      if (length < 0) {
         position = readVarint32Slow(length, bytes, position, registers);
         length = registers.a;
      }
      // limit − position avoids overflow; e.g. length 5 with position 11 needs limit ≥ 16.
      if (length < 0 || length > limit - position) {
         throw new h2("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
      }
      if (++registers.d >= 100) {
         throw new h2("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
      }
      int end = position + length;
      schema.b(message, bytes, position, end, registers);
      registers.d--;
      registers.c = message;
      return end;
   }

   /**
    * Returns true only when the "cn.google" system feature is present and the SDK is at least
    * Android R; both feature lookups are cached in static fields after the first call.
    */
   public static boolean isWearOrChinaDevice(Context context) {
      PackageManager packageManager = context.getPackageManager();
      if (watchFeature == null) {
         watchFeature = packageManager.hasSystemFeature("android.hardware.type.watch");
      }
      watchFeature.booleanValue();
      if (cnGoogleFeature == null) {
         cnGoogleFeature = context.getPackageManager().hasSystemFeature("cn.google");
      }
      return cnGoogleFeature && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
   }

   /**
    * Little-endian: byte 0 is the lowest. The caller must ensure eight bytes remain.
    */
   public static long readFixed64(byte[] bytes, int offset) {
      return bytes[offset] & 0xffL | (bytes[offset + 1] & 0xffL) << 8 | (bytes[offset + 2] & 0xffL) << 16
              | (bytes[offset + 3] & 0xffL) << 24 | (bytes[offset + 4] & 0xffL) << 32
              | (bytes[offset + 5] & 0xffL) << 40 | (bytes[offset + 6] & 0xffL) << 48
              | (bytes[offset + 7] & 0xffL) << 56;
   }

   /**
    * Fetches the call history and parses each entry; entries that parse to null are skipped.
    */
   public static SyncListResult fetchCalls(Context context) {
      String language = getNativeLanguage(context);
      String token = getAuthToken(context);
      if (token.isEmpty()) {
         return new SyncListResult(false, "AUTH_REQUIRED", "", Collections.EMPTY_LIST);
      }
      try {
         // The clamp always yields 100, so the query is "limit=100".
         ApiResponse response = sendRequest("GET", "/api/calls?limit=" + Math.max(1, Math.min(200, 100)), token, null);
         JSONObject body = response.body;
         int httpStatus = response.httpStatus;
         handleUnauthorized(context, token, httpStatus, body);
         if (httpStatus == HttpURLConnection.HTTP_OK && body != null && body.optBoolean("ok", false)) {
            JSONArray callsJson = body.optJSONArray("calls");
            ArrayList calls = new ArrayList<>();
            if (callsJson != null) {
               for (int index = 0; index < callsJson.length(); index++) {
                  CallRecord call = CallHistoryStore.parseCall(callsJson.optJSONObject(index));
                  if (call != null) {
                     calls.add(call);
                  }
               }
            }
            return new SyncListResult(true, "", "", calls);
         }
         return new SyncListResult(false, errorCode(body), messageOrDefault(body, UiUtil.fallbackMessage(language)),
                 Collections.EMPTY_LIST);
      } catch (Exception e) {
         return new SyncListResult(false, "NETWORK_ERROR", UiUtil.networkErrorMessage(language), Collections.EMPTY_LIST);
      }
   }

   /**
    * A null context gives an empty token, which every network helper here treats as signed out.
    */
   public static String getAuthToken(Context context) {
      if (context == null) {
         return "";
      }
      return new SessionStore(context).getSessionToken();
   }

   // Alternates characters of both strings; the first may be at most one character longer.
   public static String interleave(String first, String second) {
      // e.g. "abc" and "de" give "adbec"; "ab" and "abc" throw, since the first must be the same
      // length or one longer.
      int difference = first.length() - second.length();
      if (difference < 0 || difference > 1) {
         throw new IllegalArgumentException("Invalid input received");
      }
      int length = first.length();
      int capacity = second.length() + length;
      StringBuilder builder = new StringBuilder(capacity);
      for (int index = 0; index < first.length(); index++) {
         builder.append(first.charAt(index));
         if (second.length() > index) {
            builder.append(second.charAt(index));
         }
      }
      return builder.toString();
   }

   /**
    * Returns the "code" field, or an empty string when it is missing or JSON null.
    */
   public static String errorCode(JSONObject json) {
      if (json != null && !json.isNull("code")) {
         return json.optString("code", "");
      }
      return "";
   }

   /**
    * The cast to T is erased at runtime, so the original throwable propagates unchanged; the
    * RuntimeException return type only lets callers write throw sneakyThrow(...) to end a branch.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

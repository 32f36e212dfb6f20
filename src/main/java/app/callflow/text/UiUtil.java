/*
 * Static helpers shared by the screens. They cover density-scaled drawables and window setup, and
 * localized strings that all go through localize (normalized language key, then English, then "").
 * They keep the reminder and spaced-review state in ReminderSettings: withReminder and
 * advanceReview write a card's due time into createdMillis, and remainingItems and computeAlert
 * read it back. They also make blocking HttpURLConnection requests for realtime access, sign-in
 * exchange, reports and account deletion, which block the calling thread. None of the settings
 * helpers changes the object it is given; each returns a new ReminderSettings.
 */
package app.callflow.text;

import android.content.Context;
import app.billing.BillingApi;
import app.billing.BillingState;
import app.billing.BillingStateStore;
import app.billing.HttpResponse;
import app.call.AssistOutcome;
import app.call.CallDetails;
import app.call.CallFailure;
import app.call.CallReport;
import app.call.FreeLimitReached;
import app.call.HttpCanceller;
import app.call.RealtimeUnavailable;
import app.call.SignInRequired;
import app.callflow.dialog.AppUtil;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;
import app.callflow.state.Languages;
import java.util.Map;
import java.util.Locale;
import app.moderation.ReportRecord;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import app.callflow.config.Alert;
import app.callflow.config.Phrase;
import app.callflow.config.ReminderSettings;
import app.callflow.config.Urgency;
import app.callflow.state.LanguagePair;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/** View helpers, localized messages and backend requests shared by the screens. */
public final class UiUtil {
   /**
    * The constructor is private, so the class has no instances and every member is used
    * statically.
    */
   private UiUtil() {
   }

   /**
    * Multiplies by the display density and rounds to the nearest pixel. For example, 16 dp at
    * density 2.75 gives 44 px.
    */
   public static int dp(Context context, int value) {
      return Math.round(value * context.getResources().getDisplayMetrics().density);
   }

   /** Picks the text for the language, falling back to English. */
   public static String localize(String language, Map<String, String> texts) {
      // The lookup uses the normalized language key. A missing key falls back to the "en" entry,
      // and a map with neither key yields "".
      String text = texts.get(Languages.normalizeLanguage(language));
      return text != null ? text : texts.getOrDefault("en", "");
   }

   /** Fills each %s with the next argument; arguments left over are appended in square brackets. */
   public static String lenientFormat(String template, Object... args) {
      // The capacity is only a sizing guess: the template length plus 16 characters per argument.
      StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
      int start = 0;
      int used = 0;
      // Stops when every argument is placed or no "%s" is left. For example, ("%s-%s", 1) gives
      // "1-%s", because the second marker is copied literally.
      while (used < args.length) {
         int at = template.indexOf("%s", start);
         if (at < 0) {
            break;
         }
         // The text before the marker is copied, then the argument is appended through
         // StringBuilder.append(Object), so a null argument prints as "null".
         builder.append(template, start, at).append(args[used++]);
         // Skips the two marker characters, so the next search starts after this "%s".
         start = at + 2;
      }
      // Copies the rest of the template, including any markers left unfilled.
      builder.append(template, start, template.length());
      // Leftover arguments are listed in brackets. For example, ("a %s b", 1, 2) gives "a 1 b
      // [2]", and ("x", 1, 2) gives "x [1, 2]".
      if (used < args.length) {
         builder.append(" [").append(args[used++]);
         while (used < args.length) {
            builder.append(", ").append(args[used++]);
         }
         builder.append(']');
      }
      return builder.toString();
   }

   public static void logError(String tag, String message, Throwable error) {
      // Logs at error level with the throwable's stack trace under the given tag.
      android.util.Log.e(tag, message, error);
   }

   // ---- reminder, incoming-call and drawing helpers ----

   /** A flat oval in one colour. */
   public static GradientDrawable circleDrawable(int color) {
      // An OVAL shape stretches to the view's bounds, so it draws a circle only in a square view.
      GradientDrawable drawable = new GradientDrawable();
      drawable.setShape(GradientDrawable.OVAL);
      drawable.setColor(color);
      return drawable;
   }

   /** A rounded rectangle; with ripple it gives touch feedback over the fill. */
   public static Drawable roundedBackground(Context context, int color, int radiusDp, boolean ripple) {
      // A stroke width of 0 means strokedBackground adds no border.
      return strokedBackground(context, color, 0, 0, radiusDp, ripple);
   }

   /** A rounded rectangle with an optional border (strokeDp 0 draws none). */
   public static Drawable strokedBackground(Context context, int fillColor, int strokeColor, int strokeDp, int radiusDp,
                                            boolean ripple) {
      GradientDrawable shape = new GradientDrawable();
      shape.setShape(GradientDrawable.RECTANGLE);
      // The corner radius is converted from dp, so corners keep the same physical size on every
      // density.
      shape.setCornerRadius(dp(context, radiusDp));
      shape.setColor(fillColor);
      // Only a positive strokeDp draws a border; 0 or a negative value leaves the shape without
      // one.
      if (strokeDp > 0) {
         shape.setStroke(dp(context, strokeDp), strokeColor);
      }
      // Without ripple the plain shape is returned and gives no touch feedback.
      if (!ripple) {
         return shape;
      }
      // Dark ripple on light fills, light ripple on dark or translucent ones.
      boolean light = Color.alpha(fillColor) > 0x80 && Color.luminance(fillColor) > 0.5f;
      // The mask only limits where the ripple draws, so the ripple follows the same rounded
      // corners as the fill. Its white colour is not shown.
      GradientDrawable mask = new GradientDrawable();
      mask.setCornerRadius(dp(context, radiusDp));
      mask.setColor(Color.WHITE);
      // The light test needs alpha above 0x80 and luminance above 0.5. For example, opaque white
      // qualifies and gets the dark ripple 0x1F000000 (about 12% black). A white fill at alpha
      // 0x40 fails the alpha test and gets 0x33FFFFFF (20% white).
      return new RippleDrawable(ColorStateList.valueOf(light ? 0x1F000000 : 0x33FFFFFF), shape, mask);
   }

   /** Puts a tinted icon of sizeDp before the text, paddingDp away from it. */
   public static void setStartDrawable(TextView view, int iconRes, int sizeDp, int tint, int paddingDp) {
      Drawable icon = view.getContext().getDrawable(iconRes);
      // A null drawable leaves the view as it was.
      if (icon == null) {
         return;
      }
      // mutate() gives this view its own copy, so the tint below doesn't change other users of the
      // same resource.
      icon = icon.mutate();
      int size = dp(view.getContext(), sizeDp);
      // setCompoundDrawablesRelative uses the bounds already set on the drawable, so the size must
      // be set here. Without it the icon would have empty bounds.
      icon.setBounds(0, 0, size, size);
      icon.setTint(tint);
      // Relative placement puts the icon at the start: left in left-to-right layouts and right in
      // right-to-left ones. The other three compound slots are cleared to null.
      view.setCompoundDrawablesRelative(icon, null, null, null);
      view.setCompoundDrawablePadding(dp(view.getContext(), paddingDp));
   }

   /**
    * Lets the content draw under the system bars; the views pad themselves from the insets
    * (InsetsPaddingListener). A non-null root gets its insets requested again.
    */
   public static void prepareWindow(Window window, View root) {
      // From API 30 the window API is used. Older versions OR in the legacy layout flags so that
      // the flags already set are kept.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         window.setDecorFitsSystemWindows(false);
      } else {
         View decor = window.getDecorView();
         decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                 | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
      }
      if (root != null) {
         // Asks for the insets to be dispatched again, so the padding listeners run once more
         // after the window's fitting behaviour has changed.
         root.requestApplyInsets();
      }
   }

   /**
    * The review cards (ReminderSettings.items) of this language pair that are due: a card's
    * createdMillis holds when it is due again (advanceReview).
    */
   public static List<Phrase> remainingItems(ReminderSettings settings, LanguagePair pair, long nowMs) {
      // Builds a new list and leaves settings.items untouched.
      ArrayList<Phrase> remaining = new ArrayList<>();
      // The items are read as a raw list, and entries that are not Phrase are skipped.
      for (Object item : (List<?>) settings.items) {
         if (item instanceof Phrase) {
            Phrase phrase = (Phrase) item;
            // A card counts when its due time is not after nowMs and its language pair equals the
            // one given. A card made by withReminder is due at once. A card moved to level 1 is
            // excluded until the start of the next local day.
            if (phrase.createdMillis <= nowMs && phrase.languages.equals(pair)) {
               remaining.add(phrase);
            }
         }
      }
      return remaining;
   }

   /**
    * The reminder rings daily at hour:minute (only on settings.days when that set is not empty).
    * sound is true from today's ring time to the end of the day; nextRingMillis is the absolute
    * time of the next ring after nowMs; dueCards is the number of remaining review cards.
    */
   public static Alert computeAlert(ReminderSettings settings, LanguagePair pair, long nowMs, ZoneId zone) {
      // The count of due cards sets the urgency and the message text below.
      int remaining = remainingItems(settings, pair, nowMs).size();
      ZonedDateTime now = Instant.ofEpochMilli(nowMs).atZone(zone);
      // Today's ring time is built in the given zone, with the seconds set to zero.
      ZonedDateTime todayAt = now.toLocalDate().atTime(settings.hour, settings.minute).atZone(zone);
      // An empty days set means every day. Otherwise the values are java.time day numbers, with 1
      // for Monday through 7 for Sunday.
      boolean ringDay = settings.days.isEmpty() || settings.days.contains(now.getDayOfWeek().getValue());
      // The window opens at today's ring time and lasts until the day changes. A disabled or
      // inactive reminder, or a day not in the set, keeps it closed.
      boolean inWindow = settings.enabled && settings.active && ringDay && !now.isBefore(todayAt);
      ZonedDateTime next = todayAt;
      // Tries today's ring time and then up to seven following days, which is enough to find any
      // weekday in a non-empty set. For example, with ring time 20:00, days {1, 3} and now Tuesday
      // 21:00, Tuesday's time is past, so Wednesday 20:00 is chosen. If the set holds no value
      // from 1 to 7, the loop ends with next eight days ahead.
      for (int i = 0; i < 8; i++) {
         // A candidate counts only if it is strictly after now, so a ring time equal to now moves
         // on to a later day.
         if (next.isAfter(now)
                 && (settings.days.isEmpty() || settings.days.contains(next.getDayOfWeek().getValue()))) {
            break;
         }
         // Each step rebuilds the time from the local date, so across a clock change the ring
         // stays at the same wall-clock hour and minute instead of moving by a fixed 24 hours.
         next = next.toLocalDate().plusDays(1).atTime(settings.hour, settings.minute).atZone(zone);
      }
      // Outside the window the urgency is NONE. Inside it, 0 due cards give GENTLE, 1 to 9 give
      // FIRM and 10 or more give URGENT.
      Urgency urgency = !inWindow ? Urgency.NONE
              : remaining == 0 ? Urgency.GENTLE : remaining < 10 ? Urgency.FIRM : Urgency.URGENT;
      String nativeLanguage = pair.nativeLanguage;
      // The title names the learning language in the learner's native language, and the same
      // inWindow flag fills two of the Alert's boolean slots.
      return new Alert(urgency,
              formatLanguageName(nativeLanguage, Languages.nameIn(pair.learningLanguage, nativeLanguage)),
              buildCallMessage(remaining, settings.second, nativeLanguage),
              remaining, inWindow, inWindow, next.toInstant().toEpochMilli());
   }

   /** "Japanese practice" in the reader's language. */
   public static String formatLanguageName(String language, String languageName) {
      // Only ko, ja and en are given, so any other language gets the English text.
      return localize(language, Map.of(
              "ko", languageName + " 연습",
              "ja", languageName + "の練習",
              "en", languageName + " practice"));
   }

   /** The caller shown on the ringing screen: Ren, with the language of the call. */
   public static String displayName(String language, String languageName) {
      // Same three-language lookup as formatLanguageName; other languages read the English line.
      return localize(language, Map.of(
              "ko", "렌 · " + languageName,
              "ja", "レン · " + languageName,
              "en", "Ren · " + languageName));
   }

   /** Text of the call notification; remaining is the count of review cards, goal the daily goal. */
   public static String buildCallMessage(int remaining, int goal, String language) {
      // The review count appears only when it is positive; 0 or a negative count gives the general
      // practice text.
      String text = remaining > 0
              ? localize(language, Map.of(
                      "ko", "렌이 전화했어요. 복습할 표현이 " + remaining + "개 남았어요.",
                      "ja", "レンから電話です。復習する表現があと" + remaining + "個あります。",
                      "en", "Ren is calling. " + remaining + " expressions left to review."))
              : localize(language, Map.of(
                      "ko", "렌이 전화했어요. 오늘의 전화 연습 시간이에요.",
                      "ja", "レンから電話です。今日の電話練習の時間です。",
                      "en", "Ren is calling. Time for today's call practice."));
      // The goal sentence is added after a space only for a positive goal. For example, 3
      // remaining with goal 5 in en gives "... 3 expressions left to review. Today's goal: 5".
      return goal > 0 ? text + " " + goalText(goal, language) : text;
   }

   /** The details line of the ringing screen. */
   public static String detailsText(int remaining, int goal, String language) {
      // Same choice as buildCallMessage, but the lines are joined with newlines for the multi-line
      // details view.
      String text = remaining > 0
              ? localize(language, Map.of(
                      "ko", "복습할 표현 " + remaining + "개\n받고 짧게 통화 연습해요",
                      "ja", "復習する表現 " + remaining + "個\n出て短い通話を練習しましょう",
                      "en", remaining + " expressions to review\nPick up for a short call"))
              : localize(language, Map.of(
                      "ko", "받고 짧게 통화 연습해요",
                      "ja", "出て短い通話を練習しましょう",
                      "en", "Pick up for a short call"));
      // The goal goes on its own line, and only when it is positive.
      return goal > 0 ? text + "\n" + goalText(goal, language) : text;
   }

   private static String goalText(int goal, String language) {
      // Shared by the notification text and the details line, so the goal is worded the same in
      // both.
      return localize(language, Map.of(
              "ko", "오늘 목표: " + goal + "개",
              "ja", "今日の目標: " + goal + "個",
              "en", "Today's goal: " + goal));
   }

   /** Toast after the call time changed; time is "HH:MM". */
   public static String formatLabel(String language, String time) {
      // The time string is inserted as given, without parsing or reformatting.
      return localize(language, Map.of(
              "ko", "전화 시간을 " + time + "(으)로 바꿨어요",
              "ja", "電話の時間を" + time + "に変更しました",
              "en", "Call time set to " + time));
   }

   /** Shown when a request could not reach the backend. */
   public static String networkErrorMessage(String language) {
      // Map.ofEntries throws IllegalArgumentException on a repeated key, so adding a language
      // twice fails each time this is called.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "서버에 연결하지 못했어요. 네트워크 연결을 확인해 주세요."),
              Map.entry("en", "Couldn't reach the server. Please check your network connection."),
              Map.entry("ja", "サーバーに接続できませんでした。通信状況をご確認ください。"),
              Map.entry("zh", "无法连接服务器，请检查网络连接。"),
              Map.entry("es", "No se pudo conectar con el servidor. Revisa tu conexión."),
              Map.entry("fr", "Impossible de joindre le serveur. Vérifiez votre connexion."),
              Map.entry("de", "Der Server ist nicht erreichbar. Bitte prüfe deine Verbindung."),
              Map.entry("pt", "Não foi possível conectar ao servidor. Verifique sua conexão."),
              Map.entry("it", "Impossibile raggiungere il server. Controlla la connessione."),
              Map.entry("ru", "Не удалось подключиться к серверу. Проверьте подключение к сети."),
              Map.entry("vi", "Không thể kết nối máy chủ. Hãy kiểm tra kết nối mạng."),
              Map.entry("id", "Tidak dapat terhubung ke server. Periksa koneksi jaringanmu.")));
   }

   /** Shown when the learner cancelled the call while access was being requested. */
   public static String cancelledMessage(String language) {
      // Used by prepareCall whenever the canceller's flag is set, before or after the request.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "통화 연결을 취소했어요."),
              Map.entry("en", "The call was cancelled."),
              Map.entry("ja", "通話の接続をキャンセルしました。"),
              Map.entry("zh", "已取消通话连接。"),
              Map.entry("es", "Se canceló la llamada."),
              Map.entry("fr", "L’appel a été annulé."),
              Map.entry("de", "Der Anruf wurde abgebrochen."),
              Map.entry("pt", "A chamada foi cancelada."),
              Map.entry("it", "La chiamata è stata annullata."),
              Map.entry("ru", "Звонок отменён."),
              Map.entry("vi", "Cuộc gọi đã bị hủy."),
              Map.entry("id", "Panggilan dibatalkan.")));
   }

   /** Shown when a learner without an account has used the calls a guest may make. */
   public static String guestLimitMessage(String language) {
      // Returned for an empty user token and for the GUEST_LIMIT_REACHED code; in both cases it
      // replaces any server message.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "게스트 무료 통화를 모두 사용했어요. 로그인하면 계속 통화할 수 있어요."),
              Map.entry("en", "You've used the free guest calls. Sign in to keep calling."),
              Map.entry("ja", "ゲストの無料通話を使い切りました。ログインすると続けて通話できます。"),
              Map.entry("zh", "访客免费通话已用完。登录后即可继续通话。"),
              Map.entry("es", "Ya usaste las llamadas gratis de invitado. Inicia sesión para seguir llamando."),
              Map.entry("fr", "Vous avez utilisé les appels gratuits invité. Connectez-vous pour continuer."),
              Map.entry("de", "Die kostenlosen Gastanrufe sind aufgebraucht. Melde dich an, um weiter zu telefonieren."),
              Map.entry("pt", "Você usou as chamadas grátis de convidado. Entre para continuar ligando."),
              Map.entry("it", "Hai usato le chiamate gratuite da ospite. Accedi per continuare."),
              Map.entry("ru", "Бесплатные гостевые звонки закончились. Войдите, чтобы продолжить."),
              Map.entry("vi", "Bạn đã dùng hết lượt gọi miễn phí cho khách. Hãy đăng nhập để gọi tiếp."),
              Map.entry("id", "Panggilan gratis tamu sudah habis. Masuk untuk terus menelepon.")));
   }

   private static String callRefusedMessage(String language) {
      // The fallback prepareCall uses when a refused request carries no message of its own.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "지금은 통화를 시작할 수 없어요. 잠시 후 다시 시도해 주세요."),
              Map.entry("en", "The call can't start right now. Please try again in a moment."),
              Map.entry("ja", "今は通話を開始できません。しばらくしてからもう一度お試しください。"),
              Map.entry("zh", "现在无法开始通话，请稍后再试。"),
              Map.entry("es", "No se puede iniciar la llamada ahora. Inténtalo de nuevo en un momento."),
              Map.entry("fr", "L’appel ne peut pas démarrer pour le moment. Réessayez dans un instant."),
              Map.entry("de", "Der Anruf kann gerade nicht starten. Bitte versuche es gleich noch einmal."),
              Map.entry("pt", "Não é possível iniciar a chamada agora. Tente novamente em instantes."),
              Map.entry("it", "Impossibile avviare la chiamata ora. Riprova tra poco."),
              Map.entry("ru", "Сейчас не удаётся начать звонок. Попробуйте чуть позже."),
              Map.entry("vi", "Hiện chưa thể bắt đầu cuộc gọi. Vui lòng thử lại sau."),
              Map.entry("id", "Panggilan belum bisa dimulai. Coba lagi sebentar lagi.")));
   }

   /**
    * Asks the backend for realtime access (POST /api/realtime/access with the learner's user token)
    * for a voice call or a text-assist session. Returns CallDetails (host and path of the realtime
    * WebSocket, seconds allowed, Mika's and Ren's voices), or for a refusal: SignInRequired,
    * FreeLimitReached (no free call left), RealtimeUnavailable (the service is unavailable, with
    * its message) or CallReport. The billing the backend returns is stored when a store is given.
    */
   public static AssistOutcome prepareCall(Context context, HttpCanceller canceller, String purpose,
           BillingStateStore store, String voiceId) {
      // The native language is read once and used for every message this call may return.
      String language = AppUtil.getNativeLanguage(context);
      // Checking cancellation first means no token lookup or request is made after the learner has
      // cancelled.
      if (canceller.cancelled.get()) {
         return new CallReport(cancelledMessage(language), CallFailure.CANCELLED);
      }
      String userToken = BillingApi.loadUserToken(context);
      // With no stored user token no request is made, and the result is a GUEST_LIMIT report with
      // code MISSING_IDENTITY.
      if (userToken.isEmpty()) {
         return new CallReport(guestLimitMessage(language), CallFailure.GUEST_LIMIT, "MISSING_IDENTITY");
      }
      try {
         // A null voiceId is sent as "". The time-zone offset travels in minutes with the purpose.
         String body = new JSONObject()
                 .put("purpose", purpose)
                 .put("voiceId", voiceId == null ? "" : voiceId)
                 .put("tzOffsetMinutes", BillingApi.getTimezoneOffsetMinutes())
                 .toString();
         // postRealtimeAccess publishes the open connection on the canceller, so a cancel during
         // the request can break it off.
         HttpResponse response = postRealtimeAccess(canceller, userToken, body);
         // A guest whose token the backend no longer knows gets a fresh one and asks once more.
         if (response.statusCode() == HttpURLConnection.HTTP_UNAUTHORIZED && "GUEST_TOKEN_ISSUANCE_REQUIRED".equals(BillingApi.errorCode(response.body()))) {
            String newToken = BillingApi.obtainGuestToken(context, userToken);
            // The request is sent again only when a new, different token was obtained. An empty or
            // unchanged token leaves the first 401 response to be mapped below.
            if (!newToken.isEmpty() && !newToken.equals(userToken)) {
               userToken = newToken;
               response = postRealtimeAccess(canceller, userToken, body);
            }
         }
         // A response that arrives after a cancel is dropped in favour of the cancelled report,
         // and no billing is stored.
         if (canceller.cancelled.get()) {
            return new CallReport(cancelledMessage(language), CallFailure.CANCELLED);
         }
         int status = response.statusCode();
         JSONObject json = response.body();
         // Receives the token actually used, which after the retry is the new guest token.
         BillingApi.handleAuthFailure(context, userToken, status, json);
         JSONObject billingJson = json.optJSONObject("billing");
         // Billing is taken from the response when present, otherwise from the store's current
         // state, otherwise from the defaults. It also supplies the default call length below.
         BillingState billing = billingJson != null ? BillingState.fromJson(billingJson)
                 : store != null ? store.getState() : BillingState.defaultState();
         // Only billing that came in the response is committed, together with the token that was
         // used; a state read from the store is not written back.
         if (billingJson != null && store != null) {
            BillingApi.commitIdentity(context, store, billing, userToken);
         }
         // Success needs both HTTP 200 and "ok": true; a 200 without ok goes to the error mapping.
         // A missing maxSeconds falls back to billing.nextCallMaxSeconds.
         if (status == HttpURLConnection.HTTP_OK && json.optBoolean("ok", false)) {
            return new CallDetails(json.optString("host", ""), json.optString("path", ""),
                    json.optInt("maxSeconds", billing.nextCallMaxSeconds),
                    json.optString("mikaVoice", ""), json.optString("renVoice", ""));
         }
         String code = BillingApi.errorCode(json);
         // isNull is checked first so a JSON null message is not read as text. A blank message is
         // replaced by the refusal text in the next line.
         String serverMessage = json.isNull("message") ? "" : json.optString("message", "").trim();
         String message = serverMessage.isEmpty() ? callRefusedMessage(language) : serverMessage;
         // SIGN_IN_REQUIRED and FREE_LIMIT_REACHED carry billing for the sign-in and paywall
         // flows. Capacity and busy codes become BUSY with the message. REALTIME_UNAVAILABLE keeps
         // the raw server text, which may be empty. Any other code is REJECTED.
         switch (code) {
            case "SIGN_IN_REQUIRED":
               return new SignInRequired(code, billing);
            case "FREE_LIMIT_REACHED":
               return new FreeLimitReached(code, billing);
            case "GUEST_LIMIT_REACHED":
               return new CallReport(guestLimitMessage(language), CallFailure.GUEST_LIMIT, code);
            case "FREE_CAPACITY_REACHED":
            case "SERVER_BUSY":
               return new CallReport(message, CallFailure.BUSY, code);
            case "REALTIME_UNAVAILABLE":
               return new RealtimeUnavailable(serverMessage);
            default:
               return new CallReport(message, CallFailure.REJECTED, code);
         }
      } catch (Exception e) {
         // A cancel disconnects the connection, which surfaces here as an exception. Checking the
         // flag first reports it as a cancellation rather than a network failure.
         if (canceller.cancelled.get()) {
            return new CallReport(cancelledMessage(language), CallFailure.CANCELLED);
         }
         // Every other exception, I/O or JSON, becomes a TRANSPORT report with code NETWORK_ERROR.
         return new CallReport(networkErrorMessage(language), CallFailure.TRANSPORT, "NETWORK_ERROR");
      }
   }

   // The connection is published on the canceller while it runs, so cancel() can disconnect it.
   private static HttpResponse postRealtimeAccess(HttpCanceller canceller, String userToken, String body)
           throws IOException {
      // Only the first backend URL is tried. An empty list throws here, and prepareCall reports
      // that as a network error.
      List backends = BillingApi.getBackendUrls();
      HttpURLConnection connection = (HttpURLConnection) new URL(backends.get(0) + "/api/realtime/access").openConnection();
      // Set before any I/O, so a cancel during connect, write or read can reach this connection.
      canceller.connection = connection;
      try {
         // Redirects are not followed, so a 3xx status is returned as it is and its body is read
         // from the input stream.
         connection.setInstanceFollowRedirects(false);
         connection.setRequestMethod("POST");
         // A 4-second connect timeout and a 15-second read timeout bound how long a blocked
         // request can keep the call screen waiting.
         connection.setConnectTimeout(4000);
         connection.setReadTimeout(15000);
         // The user token goes in a custom header; this request sends no session bearer token.
         connection.setRequestProperty("X-Telteto-User", userToken);
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
         // try-with-resources closes the request body stream before the response code is read.
         try (OutputStream output = connection.getOutputStream()) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
         }
         int status = connection.getResponseCode();
         // Statuses of 400 and above are read from the error stream, the rest from the input
         // stream.
         String text = BillingApi.readBody(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
         JSONObject json;
         try {
            // A blank or non-JSON body, such as an HTML error page, becomes an empty object, so
            // callers always get a JSONObject to read.
            json = text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text.trim());
         } catch (JSONException e) {
            json = new JSONObject();
         }
         return new HttpResponse(status, json);
      } finally {
         // Cleared before disconnecting, so the canceller no longer points at a finished
         // connection. The finally block runs on success and on failure.
         canceller.connection = null;
         connection.disconnect();
      }
   }

   // ---- messages, sign-in exchange and reports ----

   /** Used when a request failed and the server sent no message. */
   public static String fallbackMessage(String language) {
      // A generic three-language failure text; languages other than ko and ja get the English
      // line.
      return localize(language, Map.of(
              "ko", "요청을 처리하지 못했어요. 잠시 후 다시 시도해 주세요.",
              "ja", "リクエストを処理できませんでした。しばらくしてからもう一度お試しください。",
              "en", "The request could not be completed. Please try again later."));
   }

   public static String uploadErrorMessage(String language) {
      // Text for a call recording that could not be uploaded, in ko, ja or English.
      return localize(language, Map.of(
              "ko", "통화 녹음을 업로드하지 못했어요.",
              "ja", "通話の録音をアップロードできませんでした。",
              "en", "The call recording could not be uploaded."));
   }

   public static String signInErrorMessage(String language) {
      // Also used by exchangeAuthCode and deleteAccount as the fallback when no server message
      // applies.
      return localize(language, Map.of(
              "ko", "로그인하지 못했어요. 다시 시도해 주세요.",
              "ja", "ログインできませんでした。もう一度お試しください。",
              "en", "Sign-in failed. Please try again."));
   }

   /**
    * Trades the provider's code (body: authCode, codeVerifier, guestUserToken, tzOffsetMinutes)
    * for a session at POST /api/auth/exchange, stores the session and, when the answer carries
    * one, the account's billing state. SignInResult is (ok, accountId or error code, message, ...).
    */
   public static SignInResult exchangeAuthCode(Context context, JSONObject body, SessionStore sessionStore,
                                               BillingStateStore billingStateStore) throws IOException, JSONException {
      // The native language is read once for the error texts of this exchange.
      String language = AppUtil.getNativeLanguage(context);
      // The guest token in the body doubles as the request's user token, and the whole body,
      // including that token, is sent as JSON.
      HttpResponse response = BillingApi.request("POST", "/api/auth/exchange",
              body.optString("guestUserToken", ""), body.toString());
      JSONObject json = response.body();
      // Failure means a non-200 status or ok not true. An empty error code becomes SIGN_IN_FAILED,
      // and pickMessage chooses between the server's message and the sign-in error text.
      if (response.statusCode() != HttpURLConnection.HTTP_OK || !json.optBoolean("ok", false)) {
         String code = BillingApi.errorCode(json);
         return new SignInResult(false, code.isEmpty() ? "SIGN_IN_FAILED" : code,
                 BillingApi.pickMessage(language, code, json.optString("message", ""), signInErrorMessage(language)),
                 null, null);
      }
      JSONObject sessionJson = json.optJSONObject("session");
      // A missing session object or one that SessionStore.parseSession rejects ends as
      // INVALID_SESSION_TOKEN, and nothing is stored.
      Session session = sessionJson == null ? null : SessionStore.parseSession(sessionJson);
      if (session == null) {
         return new SignInResult(false, "INVALID_SESSION_TOKEN", signInErrorMessage(language), null, null);
      }
      // The file read, file write and cache update share SessionStore.LOCK, so code that takes the
      // same lock sees them as one step.
      synchronized (SessionStore.LOCK) {
         // Other keys of the file (a later pendingPkce) stay as they are.
         JSONObject stored = sessionStore.readSessionJson();
         // Only these five keys are overwritten in the stored JSON.
         stored.put("sessionToken", session.sessionToken)
                 .put("accountId", session.accountId)
                 .put("provider", session.provider)
                 .put("email", session.email)
                 .put("displayName", session.displayName);
         sessionStore.writeSessionJson(stored);
         // The cache is keyed by the store's file path and gets the session just written.
         SessionStore.SESSION_CACHE.put(sessionStore.sessionFilePath, session);
      }
      BillingState profile = null;
      JSONObject billing = json.optJSONObject("billing");
      // Billing is applied only when the response has it and a store was passed. It is committed
      // with the new session token, not the guest token.
      if (billing != null && billingStateStore != null) {
         profile = BillingState.fromJson(billing);
         BillingApi.commitIdentity(context, billingStateStore, profile, session.sessionToken);
      }
      // On success the second slot holds the account id, and the message is empty.
      return new SignInResult(true, session.accountId, "", session, profile);
   }

   /**
    * Sends one report to POST {baseUrl}/api/reports. Returns 1 when stored, 2 when the server
    * already had it, 4 when the user token was refused (the caller retries once with a new guest
    * token) and 3 for any other failure.
    */
   public static int sendReport(String baseUrl, String sessionToken, String userToken, ReportRecord record)
           throws IOException, JSONException {
      // org.json's put drops a key whose value is null, so a null record field is left out of the
      // body. A null reason is sent as "".
      JSONObject body = new JSONObject()
              .put("id", record.targetId)
              .put("messageKey", record.detail)
              .put("author", record.comment)
              .put("title", record.source)
              .put("language", record.context)
              .put("responseText", record.language)
              .put("details", record.category)
              .put("reason", record.reason == null ? "" : record.reason.code)
              .put("createdAtMs", record.createdAt);
      // The bytes are encoded first so their length is known for fixed-length streaming.
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/reports").openConnection();
      // Redirects are not followed, so a 3xx answer falls through to the failure codes below.
      connection.setInstanceFollowRedirects(false);
      try {
         connection.setRequestMethod("POST");
         connection.setConnectTimeout(4000);
         // The read timeout is 10 seconds here, shorter than the realtime access request.
         connection.setReadTimeout(10000);
         // Each auth header is added only for a non-empty token. Both, one or neither may be sent.
         if (sessionToken != null && !sessionToken.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
         }
         if (userToken != null && !userToken.isEmpty()) {
            connection.setRequestProperty("X-Telteto-User", userToken);
         }
         connection.setDoOutput(true);
         // A fixed length sends a Content-Length header instead of chunked transfer and streams
         // the body without buffering it.
         connection.setFixedLengthStreamingMode(bytes.length);
         connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
         try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
         }
         int status = connection.getResponseCode();
         // Statuses from 200 to 399 are read from the input stream, others from the error stream.
         // The parsed body may be null, which the next check allows for.
         JSONObject json = AppUtil.readJsonStream(status >= 200 && status < 400
                 ? connection.getInputStream() : connection.getErrorStream());
         // A 2xx answer with "ok": true gives 2 when the server flags a duplicate and 1 otherwise.
         if (status >= 200 && status < 300 && json != null && json.optBoolean("ok", false)) {
            return json.optBoolean("duplicate", false) ? 2 : 1;
         }
         // A 409 counts as already stored, even without a body.
         if (status == HttpURLConnection.HTTP_CONFLICT) {
            return 2;
         }
         // Only 401 and 403 give 4. Everything else gives 3, including a 2xx without ok, a 3xx or
         // a 5xx. I/O errors propagate to the caller.
         return status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN ? 4 : 3;
      } finally {
         connection.disconnect();
      }
   }

   /** What the learner sees after choosing a move: the phrase to say, with its reading. */
   public static String buildChoicePrompt(String language, String phrase, String reading) {
      // A null or blank reading shows the phrase alone. Otherwise the trimmed reading goes in
      // parentheses, for example "ありがとう" with " arigatou " gives "ありがとう (arigatou)".
      String said = reading == null || reading.trim().isEmpty() ? phrase : phrase + " (" + reading.trim() + ")";
      return localize(language, Map.of(
              "ko", "이렇게 말해 보세요: " + said,
              "ja", "こう言ってみましょう: " + said,
              "en", "Try saying: " + said));
   }

   // ---- billing messages (ko/en/ja/zh/es/fr/de/pt/it/ru/vi/id, as the billing code) ----

   private static String billingText(String language, String ko, String en, String ja, String zh, String es, String fr,
                                     String de, String pt, String it, String ru, String vi, String id) {
      // The twelve texts are positional in the order ko, en, ja, zh, es, fr, de, pt, it, ru, vi,
      // id. Swapping two arguments shows the wrong language without any error.
      return localize(language, Map.ofEntries(Map.entry("ko", ko), Map.entry("en", en), Map.entry("ja", ja),
            Map.entry("zh", zh), Map.entry("es", es), Map.entry("fr", fr), Map.entry("de", de), Map.entry("pt", pt),
            Map.entry("it", it), Map.entry("ru", ru), Map.entry("vi", vi), Map.entry("id", id)));
   }

   /** MISSING_IDENTITY: no session and no stored user token. */
   public static String identityMessage(String language) {
      // Twelve-language text for the MISSING_IDENTITY case, also reached through cachedMessage.
      return billingText(language,
            "사용자 정보를 확인할 수 없어요. 앱을 다시 열거나 로그인해 주세요.",
            "We couldn't identify this device. Reopen the app or sign in.",
            "ユーザー情報を確認できませんでした。アプリを開き直すか、ログインしてください。",
            "无法识别用户身份，请重新打开应用或登录。",
            "No pudimos identificarte. Vuelve a abrir la app o inicia sesión.",
            "Impossible de vous identifier. Rouvrez l'app ou connectez-vous.",
            "Wir konnten dich nicht erkennen. Öffne die App erneut oder melde dich an.",
            "Não foi possível identificar você. Reabra o app ou faça login.",
            "Non è stato possibile identificarti. Riapri l'app o accedi.",
            "Не удалось определить пользователя. Перезапустите приложение или войдите.",
            "Không xác định được người dùng. Hãy mở lại ứng dụng hoặc đăng nhập.",
            "Pengguna tidak dapat dikenali. Buka ulang aplikasi atau masuk.");
   }

   /** The app's own text for an error code it knows, or null so that the server's message is used. */
   public static String cachedMessage(String language, String code) {
      // A null code gives null, just as an unknown code does, so the caller falls back to the
      // server's message.
      if (code == null) {
         return null;
      }
      switch (code) {
         case "MISSING_IDENTITY":
            return identityMessage(language);
         case "NETWORK_ERROR":
            return networkErrorMessage(language);
         case "SESSION_EXPIRED":
         case "INVALID_SESSION_TOKEN":
            // Both session codes map to the same expired-sign-in text.
            return billingText(language,
                  "로그인이 만료되었어요. 다시 로그인해 주세요.",
                  "Your sign-in has expired. Please sign in again.",
                  "ログインの有効期限が切れました。もう一度ログインしてください。",
                  "登录已过期，请重新登录。",
                  "Tu sesión ha caducado. Inicia sesión de nuevo.",
                  "Votre session a expiré. Reconnectez-vous.",
                  "Deine Anmeldung ist abgelaufen. Bitte melde dich erneut an.",
                  "Sua sessão expirou. Faça login novamente.",
                  "La sessione è scaduta. Accedi di nuovo.",
                  "Срок входа истёк. Войдите снова.",
                  "Phiên đăng nhập đã hết hạn. Vui lòng đăng nhập lại.",
                  "Sesi masuk telah berakhir. Silakan masuk lagi.");
         default:
            return null;
      }
   }

   /** Google Play billing is not connected yet. */
   public static String notConnectedMessage(String language) {
      // Shown while the billing client is not yet connected; it asks the learner to retry.
      return billingText(language,
            "Google Play에 연결하는 중이에요. 잠시 후 다시 시도해 주세요.",
            "Connecting to Google Play. Please try again in a moment.",
            "Google Playに接続しています。しばらくしてからもう一度お試しください。",
            "正在连接 Google Play，请稍后重试。",
            "Conectando con Google Play. Inténtalo de nuevo en un momento.",
            "Connexion à Google Play en cours. Réessayez dans un instant.",
            "Verbindung zu Google Play wird hergestellt. Bitte gleich noch einmal versuchen.",
            "Conectando ao Google Play. Tente novamente em instantes.",
            "Connessione a Google Play in corso. Riprova tra poco.",
            "Подключаемся к Google Play. Попробуйте чуть позже.",
            "Đang kết nối Google Play. Vui lòng thử lại sau giây lát.",
            "Menghubungkan ke Google Play. Coba lagi sebentar lagi.");
   }

   /** A Google Play billing result other than OK, cancelled or already owned, with its response code. */
   public static String errorMessage(int responseCode, String language) {
      // The localized template has one "%s", which lenientFormat fills with the response code. For
      // example, code 6 in en gives "Google Play couldn't complete the purchase (code 6). Please
      // try again."
      return lenientFormat(billingText(language,
            "Google Play 결제를 완료하지 못했어요 (코드 %s). 다시 시도해 주세요.",
            "Google Play couldn't complete the purchase (code %s). Please try again.",
            "Google Playでの購入を完了できませんでした（コード %s）。もう一度お試しください。",
            "Google Play 未能完成购买（代码 %s），请重试。",
            "Google Play no pudo completar la compra (código %s). Inténtalo de nuevo.",
            "Google Play n'a pas pu finaliser l'achat (code %s). Réessayez.",
            "Google Play konnte den Kauf nicht abschließen (Code %s). Bitte erneut versuchen.",
            "O Google Play não concluiu a compra (código %s). Tente novamente.",
            "Google Play non ha completato l'acquisto (codice %s). Riprova.",
            "Google Play не удалось завершить покупку (код %s). Попробуйте снова.",
            "Google Play chưa hoàn tất giao dịch (mã %s). Vui lòng thử lại.",
            "Google Play tidak dapat menyelesaikan pembelian (kode %s). Coba lagi."), responseCode);
   }

   /** A plan purchase while Plus is already active (BillingState.purchaseBlocked). */
   public static String purchaseBlockedMessage(String language) {
      // Shown instead of starting a purchase while a subscription is already active.
      return billingText(language,
            "이미 TELTETO PLUS를 이용 중이에요. 플랜 변경은 Google Play 구독 관리에서 할 수 있어요.",
            "TELTETO PLUS is already active. Change your plan in Google Play subscriptions.",
            "TELTETO PLUSはすでに利用中です。プランの変更はGoogle Playの定期購入から行えます。",
            "您已开通 TELTETO PLUS，可在 Google Play 订阅中更改方案。",
            "TELTETO PLUS ya está activo. Cambia tu plan en las suscripciones de Google Play.",
            "TELTETO PLUS est déjà actif. Changez de formule dans les abonnements Google Play.",
            "TELTETO PLUS ist bereits aktiv. Ändere deinen Tarif in den Google Play-Abos.",
            "O TELTETO PLUS já está ativo. Altere seu plano nas assinaturas do Google Play.",
            "TELTETO PLUS è già attivo. Cambia piano negli abbonamenti di Google Play.",
            "TELTETO PLUS уже активна. Сменить план можно в подписках Google Play.",
            "TELTETO PLUS đang hoạt động. Hãy đổi gói trong mục gói đăng ký của Google Play.",
            "TELTETO PLUS sudah aktif. Ubah paket di langganan Google Play.");
   }

   /** The server could not verify a purchase. */
   public static String verifyFailedMessage(String language) {
      // Points the learner to the restore action, since the purchase may exist without having been
      // verified yet.
      return billingText(language,
            "구매를 확인하지 못했어요. 잠시 후 '구매 복원'을 눌러 주세요.",
            "We couldn't verify your purchase. Please tap Restore in a moment.",
            "購入を確認できませんでした。しばらくしてから「購入を復元」を押してください。",
            "无法验证您的购买，请稍后点击“恢复购买”。",
            "No pudimos verificar tu compra. Toca Restaurar en un momento.",
            "Impossible de vérifier votre achat. Touchez Restaurer dans un instant.",
            "Dein Kauf konnte nicht bestätigt werden. Tippe gleich auf Wiederherstellen.",
            "Não foi possível verificar sua compra. Toque em Restaurar em instantes.",
            "Impossibile verificare l'acquisto. Tocca Ripristina tra poco.",
            "Не удалось подтвердить покупку. Чуть позже нажмите «Восстановить».",
            "Không thể xác minh giao dịch. Hãy nhấn Khôi phục sau giây lát.",
            "Pembelian tidak dapat diverifikasi. Ketuk Pulihkan sebentar lagi.");
   }

   /** Today's free calls are used up. */
   public static String dailyLimitMessage(String language) {
      // The short daily-limit line; resetHint adds when the calls come back.
      return billingText(language,
            "오늘의 무료 통화를 모두 사용했어요.",
            "You've used all of today's free calls.",
            "本日の無料通話をすべて使い切りました。",
            "今天的免费通话已全部用完。",
            "Has usado todas las llamadas gratis de hoy.",
            "Vous avez utilisé tous les appels gratuits du jour.",
            "Du hast alle kostenlosen Anrufe für heute genutzt.",
            "Você usou todas as chamadas grátis de hoje.",
            "Hai usato tutte le chiamate gratuite di oggi.",
            "Вы использовали все бесплатные звонки на сегодня.",
            "Bạn đã dùng hết cuộc gọi miễn phí hôm nay.",
            "Panggilan gratis hari ini sudah habis.");
   }

   /** When free calls come back; with upgrade it also points to Plus and the pass. */
   public static String resetHint(String language, boolean upgrade) {
      // The upgrade variant adds the paid options after the midnight reset.
      if (upgrade) {
         return billingText(language,
               "자정에 다시 충전되며, 플러스나 패스로 지금 바로 이어서 통화할 수 있어요.",
               "They reset at midnight, or keep talking now with Plus or a Pass.",
               "深夜0時にリセットされます。PLUSやパスなら今すぐ続けて話せます。",
               "将于午夜重置，或使用 Plus 或通话卡立即继续通话。",
               "Se renuevan a medianoche, o sigue hablando ahora con Plus o un pase.",
               "Ils se renouvellent à minuit, ou continuez dès maintenant avec Plus ou un pass.",
               "Sie werden um Mitternacht zurückgesetzt – oder sprich jetzt weiter mit Plus oder einem Pass.",
               "Elas renovam à meia-noite, ou continue agora com o Plus ou um passe.",
               "Si rinnovano a mezzanotte, oppure continua ora con Plus o un pass.",
               "Они обновятся в полночь — или продолжайте сейчас с Plus или пакетом.",
               "Lượt gọi sẽ được làm mới lúc nửa đêm, hoặc gọi tiếp ngay với Plus hay Gói.",
               "Akan diatur ulang tengah malam, atau lanjutkan sekarang dengan Plus atau Paket.");
      }
      // Without upgrade, only the reset time is stated.
      return billingText(language,
            "자정에 다시 충전돼요.",
            "They reset at midnight.",
            "深夜0時にリセットされます。",
            "将于午夜重置。",
            "Se renuevan a medianoche.",
            "Ils se renouvellent à minuit.",
            "Sie werden um Mitternacht zurückgesetzt.",
            "Elas renovam à meia-noite.",
            "Si rinnovano a mezzanotte.",
            "Они обновятся в полночь.",
            "Lượt gọi sẽ được làm mới lúc nửa đêm.",
            "Akan diatur ulang tengah malam.");
   }

   /** The button of the active-Plus card, which opens the Play subscriptions page. */
   public static String manageButtonLabel(String language) {
      // Label only; the button's action is set by the caller.
      return billingText(language, "구독 관리", "Manage subscription", "定期購入を管理", "管理订阅", "Gestionar suscripción",
            "Gérer l'abonnement", "Abo verwalten", "Gerenciar assinatura", "Gestisci abbonamento", "Управлять подпиской",
            "Quản lý gói đăng ký", "Kelola langganan");
   }

   /** The paywall button that opens the plans sheet. */
   public static String plansLabel(String language) {
      // Label of the paywall button that opens the plans sheet.
      return billingText(language, "플랜 보기", "See plans", "プランを見る", "查看方案", "Ver planes", "Voir les formules",
            "Tarife ansehen", "Ver planos", "Vedi i piani", "Посмотреть тарифы", "Xem các gói", "Lihat paket");
   }

   /** Shown when a plan is already active as the paywall's plans button is tapped; the call starts. */
   public static String planActiveMessage(String language) {
      // Confirms that the call goes ahead when a plan is found active.
      return billingText(language, "플랜이 활성화되어 있어요. 통화를 시작할게요.", "Your plan is active. Starting the call.",
            "プランは有効です。通話を始めます。", "方案已生效，正在开始通话。", "Tu plan está activo. Iniciando la llamada.",
            "Votre formule est active. L'appel démarre.", "Dein Tarif ist aktiv. Das Gespräch startet.",
            "Seu plano está ativo. Iniciando a chamada.", "Il tuo piano è attivo. Avvio la chiamata.",
            "Ваш тариф активен. Начинаем звонок.", "Gói của bạn đang hoạt động. Đang bắt đầu cuộc gọi.",
            "Paketmu aktif. Memulai panggilan.");
   }

   /** What the yearly plan includes (daily cap 15, 3 minutes a call, 35% below monthly). */
   public static String yearlyPlanFeatures(String language) {
      // The lines are joined with "\n" and each starts with a bullet character, so the caller
      // shows them as a list in one text view.
      return billingText(language,
            "• 하루 최대 15회, 회당 3분 통화\n• 미카·렌과 모든 장면 연습\n• 월간 대비 35% 절약",
            "• Up to 15 calls a day, 3 min each\n• All scenes with Mika and Ren\n• Save 35% compared with monthly",
            "• 1日最大15回、1回3分まで通話\n• ミカ・レンと全シーンを練習\n• 月額より35%おトク",
            "• 每天最多 15 次通话，每次 3 分钟\n• 与 Mika 和 Ren 练习全部场景\n• 比月付节省 35%",
            "• Hasta 15 llamadas al día, de 3 min cada una\n• Todas las escenas con Mika y Ren\n• Ahorra un 35% frente al plan mensual",
            "• Jusqu'à 15 appels par jour, 3 min chacun\n• Toutes les scènes avec Mika et Ren\n• 35 % d'économie par rapport au mensuel",
            "• Bis zu 15 Anrufe täglich, je 3 Min.\n• Alle Szenen mit Mika und Ren\n• 35 % günstiger als monatlich",
            "• Até 15 chamadas por dia, de 3 min cada\n• Todas as cenas com Mika e Ren\n• Economize 35% em relação ao mensal",
            "• Fino a 15 chiamate al giorno, da 3 min\n• Tutte le scene con Mika e Ren\n• Risparmi il 35% rispetto al mensile",
            "• До 15 звонков в день по 3 мин\n• Все сцены с Микой и Реном\n• Экономия 35% по сравнению с помесячной",
            "• Tối đa 15 cuộc gọi mỗi ngày, mỗi cuộc 3 phút\n• Mọi tình huống cùng Mika và Ren\n• Tiết kiệm 35% so với gói tháng",
            "• Hingga 15 panggilan per hari, masing-masing 3 menit\n• Semua adegan bersama Mika dan Ren\n• Hemat 35% dibanding bulanan");
   }

   /** The general auto-renewal terms under the plan cards. */
   public static String subscriptionTermsNote(String language) {
      // Fixed terms text under the plan cards, with no values filled in.
      return billingText(language,
            "구독은 해지할 때까지 자동으로 갱신돼요. Google Play › 결제 및 정기 결제에서 언제든지 해지할 수 있어요.",
            "Subscriptions renew automatically until canceled. You can cancel anytime in Google Play › Payments & subscriptions.",
            "定期購入は解約するまで自動更新されます。Google Play › お支払いと定期購入からいつでも解約できます。",
            "订阅在取消前会自动续订。您可以随时在 Google Play › 付款和订阅中取消。",
            "Las suscripciones se renuevan automáticamente hasta que las canceles. Puedes cancelar en cualquier momento en Google Play › Pagos y suscripciones.",
            "Les abonnements se renouvellent automatiquement jusqu'à résiliation. Résiliez à tout moment dans Google Play › Paiements et abonnements.",
            "Abos verlängern sich automatisch, bis du sie kündigst. Kündigen kannst du jederzeit unter Google Play › Zahlungen und Abos.",
            "As assinaturas são renovadas automaticamente até o cancelamento. Cancele quando quiser em Google Play › Pagamentos e assinaturas.",
            "Gli abbonamenti si rinnovano automaticamente fino alla disdetta. Puoi disdire in qualsiasi momento da Google Play › Pagamenti e abbonamenti.",
            "Подписка продлевается автоматически, пока вы её не отмените. Отменить можно в любой момент в Google Play › Платежи и подписки.",
            "Gói đăng ký tự động gia hạn cho đến khi bạn hủy. Bạn có thể hủy bất cứ lúc nào trong Google Play › Thanh toán và gói đăng ký.",
            "Langganan diperpanjang otomatis sampai dibatalkan. Kamu bisa membatalkan kapan saja di Google Play › Pembayaran & langganan.");
   }

   /** The server answered ok but did not grant the review bonus. */
   public static String bonusNotGrantedMessage(String language) {
      // For an ok answer that granted nothing, as distinct from bonusUnavailableMessage.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "오늘은 복습 보너스를 더 받을 수 없어요."),
              Map.entry("en", "The review bonus can't be added today."),
              Map.entry("ja", "今日は復習ボーナスを受け取れません。"),
              Map.entry("zh", "今天无法再领取复习奖励。"),
              Map.entry("es", "Hoy no se puede añadir el bono de repaso."),
              Map.entry("fr", "Le bonus de révision ne peut pas être ajouté aujourd’hui."),
              Map.entry("de", "Der Wiederholungsbonus kann heute nicht hinzugefügt werden."),
              Map.entry("pt", "O bônus de revisão não pode ser adicionado hoje."),
              Map.entry("it", "Oggi non è possibile aggiungere il bonus di ripasso."),
              Map.entry("ru", "Сегодня бонус за повторение получить нельзя."),
              Map.entry("vi", "Hôm nay không thể nhận thêm thưởng ôn tập."),
              Map.entry("id", "Bonus ulasan tidak bisa ditambahkan hari ini.")));
   }

   /** The review round ended without a bonus request or grant. */
   public static String bonusUnavailableMessage(String language) {
      // For a finished review round where no bonus was requested or granted.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "복습을 마쳤어요. 지금은 보너스 통화를 받을 수 없어요."),
              Map.entry("en", "Review finished. The bonus call isn't available right now."),
              Map.entry("ja", "復習が終わりました。今はボーナス通話を受け取れません。"),
              Map.entry("zh", "复习完成。目前无法领取奖励通话。"),
              Map.entry("es", "Repaso terminado. La llamada extra no está disponible ahora."),
              Map.entry("fr", "Révision terminée. L’appel bonus n’est pas disponible pour le moment."),
              Map.entry("de", "Wiederholung abgeschlossen. Das Bonusgespräch ist gerade nicht verfügbar."),
              Map.entry("pt", "Revisão concluída. A chamada bônus não está disponível agora."),
              Map.entry("it", "Ripasso completato. La chiamata bonus non è disponibile ora."),
              Map.entry("ru", "Повторение завершено. Бонусный звонок сейчас недоступен."),
              Map.entry("vi", "Đã ôn tập xong. Hiện chưa thể nhận cuộc gọi thưởng."),
              Map.entry("id", "Ulasan selesai. Panggilan bonus belum tersedia saat ini.")));
   }

   /** Put before "n/total" on the review card. */
   public static String reviewProgressPrefix(String language) {
      // Each prefix ends with a space, so the caller can append "n/total" directly, for example
      // "Review 2/5".
      return localize(language, Map.ofEntries(
              Map.entry("ko", "복습 "), Map.entry("en", "Review "), Map.entry("ja", "復習 "), Map.entry("zh", "复习 "),
              Map.entry("es", "Repaso "), Map.entry("fr", "Révision "), Map.entry("de", "Wiederholung "),
              Map.entry("pt", "Revisão "), Map.entry("it", "Ripasso "), Map.entry("ru", "Повторение "),
              Map.entry("vi", "Ôn tập "), Map.entry("id", "Ulasan ")));
   }

   /** Call-history sheet title with the number of calls, e.g. "Call history (3)". */
   public static String historyTitle(int count, String language) {
      // The count is appended outside the lookup, so every language ends with " (n)", for example
      // "Call history (3)".
      return localize(language, Map.ofEntries(
              Map.entry("ko", "통화 기록"), Map.entry("en", "Call history"), Map.entry("ja", "通話履歴"),
              Map.entry("zh", "通话记录"), Map.entry("es", "Historial de llamadas"), Map.entry("fr", "Historique des appels"),
              Map.entry("de", "Gesprächsverlauf"), Map.entry("pt", "Histórico de chamadas"), Map.entry("it", "Cronologia chiamate"),
              Map.entry("ru", "История звонков"), Map.entry("vi", "Lịch sử cuộc gọi"), Map.entry("id", "Riwayat panggilan")))
              + " (" + count + ")";
   }

   /** Memories sheet title with the number of saved memories. */
   public static String memoriesTitle(int count, String language) {
      // Same pattern as historyTitle: a localized title followed by " (n)".
      return localize(language, Map.ofEntries(
              Map.entry("ko", "저장된 기억"), Map.entry("en", "Saved memories"), Map.entry("ja", "保存された記憶"),
              Map.entry("zh", "已保存的记忆"), Map.entry("es", "Recuerdos guardados"), Map.entry("fr", "Souvenirs enregistrés"),
              Map.entry("de", "Gespeicherte Erinnerungen"), Map.entry("pt", "Memórias salvas"), Map.entry("it", "Ricordi salvati"),
              Map.entry("ru", "Сохранённые воспоминания"), Map.entry("vi", "Ghi nhớ đã lưu"), Map.entry("id", "Memori tersimpan")))
              + " (" + count + ")";
   }

   public static String clearAllLabel(String language) {
      // Plain button label in twelve languages.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "모두 삭제"), Map.entry("en", "Clear all"), Map.entry("ja", "すべて削除"), Map.entry("zh", "全部清除"),
              Map.entry("es", "Borrar todo"), Map.entry("fr", "Tout effacer"), Map.entry("de", "Alle löschen"),
              Map.entry("pt", "Limpar tudo"), Map.entry("it", "Cancella tutto"), Map.entry("ru", "Удалить всё"),
              Map.entry("vi", "Xóa tất cả"), Map.entry("id", "Hapus semua")));
   }

   /** Note above the voice list when no call is in progress. */
   public static String voiceChangeNote(String language) {
      // Note above the voice list when no call is in progress.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "Ren의 목소리를 골라 주세요. 목소리를 누르면 샘플을 들을 수 있어요."),
              Map.entry("en", "Choose Ren's voice. Tap a voice to hear a sample."),
              Map.entry("ja", "Renの声を選んでください。声をタップするとサンプルを聞けます。"),
              Map.entry("zh", "请选择 Ren 的声音。点按声音即可试听。"),
              Map.entry("es", "Elige la voz de Ren. Toca una voz para escuchar una muestra."),
              Map.entry("fr", "Choisissez la voix de Ren. Touchez une voix pour écouter un extrait."),
              Map.entry("de", "Wähle Rens Stimme. Tippe auf eine Stimme, um eine Hörprobe zu hören."),
              Map.entry("pt", "Escolha a voz de Ren. Toque em uma voz para ouvir uma amostra."),
              Map.entry("it", "Scegli la voce di Ren. Tocca una voce per ascoltare un esempio."),
              Map.entry("ru", "Выберите голос Рена. Нажмите на голос, чтобы прослушать образец."),
              Map.entry("vi", "Chọn giọng cho Ren. Chạm vào một giọng để nghe thử."),
              Map.entry("id", "Pilih suara Ren. Ketuk suara untuk mendengar contoh.")));
   }

   /** Footer under the loaded voice list. */
   public static String voiceFooterNote(String language) {
      // Footer text under the loaded voice list.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "모든 목소리는 AI로 생성된 음성이에요."),
              Map.entry("en", "All voices are AI-generated."),
              Map.entry("ja", "すべての声はAIで生成された音声です。"),
              Map.entry("zh", "所有声音均由 AI 生成。"),
              Map.entry("es", "Todas las voces están generadas por IA."),
              Map.entry("fr", "Toutes les voix sont générées par IA."),
              Map.entry("de", "Alle Stimmen sind KI-generiert."),
              Map.entry("pt", "Todas as vozes são geradas por IA."),
              Map.entry("it", "Tutte le voci sono generate dall’IA."),
              Map.entry("ru", "Все голоса созданы ИИ."),
              Map.entry("vi", "Tất cả giọng nói đều do AI tạo ra."),
              Map.entry("id", "Semua suara dibuat oleh AI.")));
   }

   public static String voicePickerTitle(String language) {
      // Title of the voice picker.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "Ren 목소리"), Map.entry("en", "Ren's voice"), Map.entry("ja", "Renの声"), Map.entry("zh", "Ren 的声音"),
              Map.entry("es", "Voz de Ren"), Map.entry("fr", "Voix de Ren"), Map.entry("de", "Rens Stimme"),
              Map.entry("pt", "Voz de Ren"), Map.entry("it", "Voce di Ren"), Map.entry("ru", "Голос Рена"),
              Map.entry("vi", "Giọng của Ren"), Map.entry("id", "Suara Ren")));
   }

   /**
    * The kind of a history call and its length, e.g. "Voice call · 3:05". A blank kind or
    * "voice_call" reads as a voice call; any other kind is shown as stored.
    */
   public static String formatCallDetails(String kind, int seconds, String language) {
      // A null, blank or exactly "voice_call" kind gets the localized voice-call label. Any other
      // kind is shown trimmed, in the form stored.
      String label = kind == null || kind.trim().isEmpty() || kind.equals("voice_call") ? localize(language, Map.ofEntries(
              Map.entry("ko", "음성 통화"), Map.entry("en", "Voice call"), Map.entry("ja", "音声通話"), Map.entry("zh", "语音通话"),
              Map.entry("es", "Llamada de voz"), Map.entry("fr", "Appel vocal"), Map.entry("de", "Sprachanruf"),
              Map.entry("pt", "Chamada de voz"), Map.entry("it", "Chiamata vocale"), Map.entry("ru", "Голосовой звонок"),
              Map.entry("vi", "Cuộc gọi thoại"), Map.entry("id", "Panggilan suara"))) : kind.trim();
      // Negative durations are clamped to 0, which shows as "0:00".
      int total = Math.max(0, seconds);
      // Minutes are not padded or capped, and seconds always have two digits formatted in
      // Locale.ROOT so the digits stay ASCII. For example, 185 gives "3:05" and 3600 gives
      // "60:00".
      return label + " · " + (total / 60) + ":" + String.format(Locale.ROOT, "%02d", total % 60);
   }

   public static String confirmLabel(String language) {
      // Shared Confirm label for dialogs.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "확인"), Map.entry("en", "Confirm"), Map.entry("ja", "確認"), Map.entry("zh", "确认"),
              Map.entry("es", "Confirmar"), Map.entry("fr", "Confirmer"), Map.entry("de", "Bestätigen"),
              Map.entry("pt", "Confirmar"), Map.entry("it", "Conferma"), Map.entry("ru", "Подтвердить"),
              Map.entry("vi", "Xác nhận"), Map.entry("id", "Konfirmasi")));
   }

   public static String cancelLabel(String language) {
      // Shared Cancel label for dialogs.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "취소"), Map.entry("en", "Cancel"), Map.entry("ja", "キャンセル"), Map.entry("zh", "取消"),
              Map.entry("es", "Cancelar"), Map.entry("fr", "Annuler"), Map.entry("de", "Abbrechen"),
              Map.entry("pt", "Cancelar"), Map.entry("it", "Annulla"), Map.entry("ru", "Отмена"),
              Map.entry("vi", "Hủy"), Map.entry("id", "Batal")));
   }

   public static String closeLabel(String language) {
      // Shared Close label for dialogs.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "닫기"), Map.entry("en", "Close"), Map.entry("ja", "閉じる"), Map.entry("zh", "关闭"),
              Map.entry("es", "Cerrar"), Map.entry("fr", "Fermer"), Map.entry("de", "Schließen"),
              Map.entry("pt", "Fechar"), Map.entry("it", "Chiudi"), Map.entry("ru", "Закрыть"),
              Map.entry("vi", "Đóng"), Map.entry("id", "Tutup")));
   }

   /** Title of the paywall shown when the call is refused for lack of calls. */
   public static String titleFor(String language) {
      // Title of the paywall shown when a call is refused for lack of calls.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "오늘의 무료 통화를 모두 사용했어요"),
              Map.entry("en", "You've used today's free call"),
              Map.entry("ja", "今日の無料通話を使い切りました"),
              Map.entry("zh", "今天的免费通话已用完"),
              Map.entry("es", "Ya usaste la llamada gratis de hoy"),
              Map.entry("fr", "Vous avez utilisé l’appel gratuit du jour"),
              Map.entry("de", "Du hast dein Gratis-Gespräch für heute genutzt"),
              Map.entry("pt", "Você já usou a chamada grátis de hoje"),
              Map.entry("it", "Hai usato la chiamata gratuita di oggi"),
              Map.entry("ru", "Бесплатный звонок на сегодня использован"),
              Map.entry("vi", "Bạn đã dùng hết cuộc gọi miễn phí hôm nay"),
              Map.entry("id", "Panggilan gratis hari ini sudah terpakai")));
   }

   /** Paywall message; with canUnlockBonus it also offers the review bonus. */
   public static String promptFor(String language, boolean canUnlockBonus) {
      // The base message names both paid options and tomorrow's free call.
      String message = localize(language, Map.ofEntries(
              Map.entry("ko", "Plus나 통화 패스로 계속 연습할 수 있어요. 무료 통화는 내일 다시 열려요."),
              Map.entry("en", "Keep practicing with Plus or a call pass. Your free call opens again tomorrow."),
              Map.entry("ja", "Plusまたは通話パスで練習を続けられます。無料通話は明日また使えます。"),
              Map.entry("zh", "使用 Plus 或通话次数包即可继续练习。免费通话明天会再次开放。"),
              Map.entry("es", "Sigue practicando con Plus o un pase de llamadas. Tu llamada gratis vuelve mañana."),
              Map.entry("fr", "Continuez avec Plus ou un pass d’appels. Votre appel gratuit revient demain."),
              Map.entry("de", "Übe mit Plus oder einem Gesprächspass weiter. Dein Gratis-Gespräch gibt es morgen wieder."),
              Map.entry("pt", "Continue praticando com o Plus ou um passe de chamadas. Sua chamada grátis volta amanhã."),
              Map.entry("it", "Continua a esercitarti con Plus o un pass chiamate. La chiamata gratuita torna domani."),
              Map.entry("ru", "Продолжайте с Plus или пакетом звонков. Бесплатный звонок снова будет завтра."),
              Map.entry("vi", "Tiếp tục luyện tập với Plus hoặc gói cuộc gọi. Cuộc gọi miễn phí sẽ mở lại vào ngày mai."),
              Map.entry("id", "Lanjutkan latihan dengan Plus atau paket panggilan. Panggilan gratis tersedia lagi besok.")));
      // Without the bonus option the base message is returned alone.
      if (!canUnlockBonus) {
         return message;
      }
      // The bonus offer follows after a blank line.
      return message + "\n\n" + localize(language, Map.ofEntries(
              Map.entry("ko", "저장한 표현을 복습하면 오늘 무료 통화를 1회 더 받을 수 있어요."),
              Map.entry("en", "Review your saved expressions to unlock one more free call today."),
              Map.entry("ja", "保存した表現を復習すると、今日の無料通話がもう1回もらえます。"),
              Map.entry("zh", "复习已保存的表达，今天即可再获得 1 次免费通话。"),
              Map.entry("es", "Repasa tus expresiones guardadas para desbloquear una llamada gratis más hoy."),
              Map.entry("fr", "Révisez vos expressions enregistrées pour débloquer un appel gratuit de plus aujourd’hui."),
              Map.entry("de", "Wiederhole deine gespeicherten Ausdrücke, um heute ein weiteres Gratis-Gespräch freizuschalten."),
              Map.entry("pt", "Revise suas expressões salvas para liberar mais uma chamada grátis hoje."),
              Map.entry("it", "Ripassa le espressioni salvate per sbloccare un’altra chiamata gratuita oggi."),
              Map.entry("ru", "Повторите сохранённые выражения, чтобы получить ещё один бесплатный звонок сегодня."),
              Map.entry("vi", "Ôn lại các cách diễn đạt đã lưu để mở thêm một cuộc gọi miễn phí hôm nay."),
              Map.entry("id", "Ulas ekspresi tersimpan untuk membuka satu panggilan gratis lagi hari ini.")));
   }

   /** Label of the paywall's dismiss button. */
   public static String helpFor(String language) {
      // Label of the button that dismisses the paywall.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "나중에"), Map.entry("en", "Maybe later"), Map.entry("ja", "あとで"), Map.entry("zh", "稍后再说"),
              Map.entry("es", "Más tarde"), Map.entry("fr", "Plus tard"), Map.entry("de", "Später"),
              Map.entry("pt", "Mais tarde"), Map.entry("it", "Più tardi"), Map.entry("ru", "Позже"),
              Map.entry("vi", "Để sau"), Map.entry("id", "Nanti saja")));
   }

   /** Generic error text when no server message is available. */
   public static String defaultText(String language) {
      // Generic error text used when no server message is available.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "문제가 발생했어요. 다시 시도해 주세요."),
              Map.entry("en", "Something went wrong. Please try again."),
              Map.entry("ja", "問題が発生しました。もう一度お試しください。"),
              Map.entry("zh", "出现问题，请重试。"),
              Map.entry("es", "Algo salió mal. Inténtalo de nuevo."),
              Map.entry("fr", "Un problème est survenu. Veuillez réessayer."),
              Map.entry("de", "Etwas ist schiefgelaufen. Bitte versuche es erneut."),
              Map.entry("pt", "Algo deu errado. Tente novamente."),
              Map.entry("it", "Qualcosa è andato storto. Riprova."),
              Map.entry("ru", "Что-то пошло не так. Попробуйте ещё раз."),
              Map.entry("vi", "Đã xảy ra lỗi. Vui lòng thử lại."),
              Map.entry("id", "Terjadi kesalahan. Silakan coba lagi.")));
   }

   /** Toast shown before a delayed UI action runs. */
   public static String toastText(String language) {
      // Short completion text shown before a delayed action runs.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "완료했어요."), Map.entry("en", "Done."), Map.entry("ja", "完了しました。"), Map.entry("zh", "已完成。"),
              Map.entry("es", "Listo."), Map.entry("fr", "Terminé."), Map.entry("de", "Erledigt."),
              Map.entry("pt", "Pronto."), Map.entry("it", "Fatto."), Map.entry("ru", "Готово."),
              Map.entry("vi", "Đã xong."), Map.entry("id", "Selesai.")));
   }

   /**
    * Key of a scene's assistance level in one learning language ("scene:lang"), as kept in
    * ReminderSettings.assistanceByKey. A blank scene gives "".
    */
   public static String assistKey(String scenarioId, String language) {
      // A null or blank scene id gives "", with no language part.
      if (scenarioId == null || scenarioId.trim().isEmpty()) {
         return "";
      }
      // The key is the trimmed scene id, a colon and the normalized language. For example, "cafe "
      // gives "cafe:" followed by that language's normalized code, so spacing and language
      // spelling don't split one scene into two keys.
      return scenarioId.trim() + ":" + Languages.normalizeLanguage(language);
   }

   /** Shown when a call recording can't be downloaded or played. */
   public static String audioUnavailableMessage(String language) {
      // Shown when a recording cannot be downloaded or played.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "녹음을 재생할 수 없어요. 잠시 후 다시 시도해 주세요."),
              Map.entry("en", "The recording can't be played right now. Please try again later."),
              Map.entry("ja", "録音を再生できませんでした。しばらくしてからもう一度お試しください。"),
              Map.entry("zh", "暂时无法播放录音，请稍后再试。"),
              Map.entry("es", "No se puede reproducir la grabación ahora. Inténtalo más tarde."),
              Map.entry("fr", "Impossible de lire l’enregistrement pour le moment. Réessayez plus tard."),
              Map.entry("de", "Die Aufnahme kann gerade nicht abgespielt werden. Bitte versuche es später erneut."),
              Map.entry("pt", "Não é possível reproduzir a gravação agora. Tente novamente mais tarde."),
              Map.entry("it", "Impossibile riprodurre la registrazione ora. Riprova più tardi."),
              Map.entry("ru", "Сейчас не удаётся воспроизвести запись. Попробуйте позже."),
              Map.entry("vi", "Không thể phát bản ghi lúc này. Hãy thử lại sau."),
              Map.entry("id", "Rekaman tidak dapat diputar sekarang. Coba lagi nanti.")));
   }

   /**
    * Deletes the signed-in account on the backend (DELETE /api/account with the session token).
    * Without a session the answer is SIGN_IN_REQUIRED; a refused or failed request is FAILED with
    * the server's message or the network error text.
    */
   public static StatusMessage deleteAccount(Context context, SessionStore sessionStore, BillingStateStore billingStore) {
      // The native language is read once for the fallback messages.
      String language = AppUtil.getNativeLanguage(context);
      // A null store counts as no session and gives SIGN_IN_REQUIRED without a request.
      String token = sessionStore != null ? sessionStore.getSessionToken() : "";
      if (token.isEmpty()) {
         return new StatusMessage(SessionStatus.SIGN_IN_REQUIRED, signInErrorMessage(language));
      }
      // A DELETE with the session token and no body. The response may be null, which the checks
      // below allow for.
      app.sync.ApiResponse response = AppUtil.sendRequest("DELETE", "/api/account", token, null);
      // Deletion counts only when the status is 200, a body is present and ok is true.
      if (response != null && response.httpStatus == HttpURLConnection.HTTP_OK && response.body != null && response.body.optBoolean("ok", false)) {
         // The local session is cleared first, then the billing status is fetched again when a
         // store is given.
         sessionStore.clearSession();
         if (billingStore != null) {
            BillingApi.fetchStatus(context, billingStore);
         }
         // The DELETED message is the server's text and may be "".
         return new StatusMessage(SessionStatus.DELETED, response.body.optString("message", ""));
      }
      // A null response or body leaves the message empty.
      String message = response != null && response.body != null ? response.body.optString("message", "") : "";
      // An empty message falls back to the network error text, including an HTTP refusal that sent
      // no message.
      return new StatusMessage(SessionStatus.FAILED, message.isEmpty() ? networkErrorMessage(language) : message);
   }

   /**
    * Adds (or replaces) the review card `id` in settings.items: the saved line as phrase, its
    * translation as meaning (the line itself when there is none), due now at level 0.
    */
   public static ReminderSettings withReminder(ReminderSettings settings, String id, String title, String content,
           String subtitle, String source, String note, LanguagePair pair, long nowMs) {
      // A blank subtitle makes the title the card's meaning. Level 0 and createdMillis equal to
      // nowMs make the card due at once in remainingItems, and its review count starts at 0.
      Phrase card = new Phrase(id, title, content, subtitle == null || subtitle.trim().isEmpty() ? title : subtitle,
              source, note, pair, 0, nowMs, nowMs, 0);
      // A new list is built, so the list inside the given settings is not changed.
      ArrayList items = new ArrayList();
      for (Object item : (List<?>) settings.items) {
         // Any card with the same id is dropped, and items that are not Phrase are kept as they
         // are.
         if (!(item instanceof Phrase) || !((Phrase) item).id.equals(id)) {
            items.add(item);
         }
      }
      // The new card always goes last, so replacing a card also moves it to the end.
      items.add(card);
      // Every other setting is copied, so only the items differ from the given settings.
      return new ReminderSettings(settings.enabled, settings.label, settings.hour, settings.minute, settings.second,
              settings.startMillis, settings.endMillis, settings.snoozeMillis, settings.repeatMillis, settings.retryCount,
              settings.days, settings.windowMillis, items, settings.active, settings.extras);
   }

   /** Days until a card of each level is due again; level 4 counts as mastered. */
   static final int[] REVIEW_INTERVAL_DAYS = {0, 1, 3, 7, 14};

   /**
    * Records one review of card `id`: a known card moves up a level, a missed one goes back to 0.
    * The card is due again (createdMillis) at the start of the day its level's interval later.
    */
   public static ReminderSettings advanceReview(ReminderSettings settings, String id, boolean known, long nowMs, ZoneId zone) {
      // A fresh list is built in the original order; only the matching card is replaced.
      ArrayList items = new ArrayList();
      for (Object item : (List<?>) settings.items) {
         if (item instanceof Phrase && ((Phrase) item).id.equals(id)) {
            Phrase card = (Phrase) item;
            // A known card moves up one level, capped at 4, and a missed one drops to 0. For
            // example, a known card at level 2 moves to 3, which means 7 days.
            int level = known ? Math.min(4, card.level + 1) : 0;
            // Level 0 is due at nowMs. Higher levels are due at the start of the local day that
            // many interval days later. For example, a card moved to level 1 on Monday at 21:30 is
            // due at 00:00 on Tuesday, under three hours later.
            long dueMs = level == 0 ? nowMs : Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
                    .plusDays(REVIEW_INTERVAL_DAYS[level]).atStartOfDay(zone).toInstant().toEpochMilli();
            // The review count goes up on every review, known or missed, and nowMs fills the slot
            // after the due time.
            items.add(new Phrase(card.id, card.phrase, card.note, card.meaning, card.source, card.tag, card.languages,
                    level, dueMs, nowMs, card.count + 1));
         } else {
            // With an unknown id, every item is copied unchanged and only the settings object is
            // new.
            items.add(item);
         }
      }
      // All other settings are copied unchanged.
      return new ReminderSettings(settings.enabled, settings.label, settings.hour, settings.minute, settings.second,
              settings.startMillis, settings.endMillis, settings.snoozeMillis, settings.repeatMillis, settings.retryCount,
              settings.days, settings.windowMillis, items, settings.active, settings.extras);
   }

   /** Parses a JSON object; text that is not a JSON object yields an empty object. */
   public static JSONObject parseJsonObject(String text) {
      // Valid JSON that is not an object, such as an array, throws JSONException and so also
      // yields an empty object.
      try {
         return new JSONObject(text);
      } catch (JSONException e) {
         return new JSONObject();
      }
   }

   public static String toJsonString(JSONObject object) {
      // Compact output with no indentation.
      return object.toString();
   }

   /** Shown when a realtime channel closes while the call is connecting or running. */
   public static String disconnectedText(String language) {
      // For a channel that closes after connecting; connectingText covers failures before that.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "통화 연결이 끊어졌어요."),
              Map.entry("en", "The call was disconnected."),
              Map.entry("ja", "通話が切断されました。"),
              Map.entry("zh", "通话已断开。"),
              Map.entry("es", "La llamada se desconectó."),
              Map.entry("fr", "L'appel a été interrompu."),
              Map.entry("de", "Der Anruf wurde getrennt."),
              Map.entry("pt", "A chamada foi desconectada."),
              Map.entry("it", "La chiamata si è interrotta."),
              Map.entry("ru", "Звонок прервался."),
              Map.entry("vi", "Cuộc gọi đã bị ngắt."),
              Map.entry("id", "Panggilan terputus.")));
   }

   /** Shown when a realtime channel fails before the call is connected. */
   public static String connectingText(String language) {
      // For a channel that fails before the call is connected.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "통화에 연결하지 못했어요. 네트워크를 확인하고 다시 시도해 주세요."),
              Map.entry("en", "Couldn't connect the call. Check your network and try again."),
              Map.entry("ja", "通話に接続できませんでした。通信状況を確認して、もう一度お試しください。"),
              Map.entry("zh", "无法接通通话，请检查网络后重试。"),
              Map.entry("es", "No se pudo conectar la llamada. Revisa tu red e inténtalo de nuevo."),
              Map.entry("fr", "Impossible de connecter l'appel. Vérifiez votre réseau et réessayez."),
              Map.entry("de", "Der Anruf konnte nicht verbunden werden. Prüfe dein Netzwerk und versuche es erneut."),
              Map.entry("pt", "Não foi possível conectar a chamada. Verifique sua rede e tente novamente."),
              Map.entry("it", "Impossibile collegare la chiamata. Controlla la rete e riprova."),
              Map.entry("ru", "Не удалось соединить звонок. Проверьте сеть и попробуйте ещё раз."),
              Map.entry("vi", "Không thể kết nối cuộc gọi. Hãy kiểm tra mạng và thử lại."),
              Map.entry("id", "Tidak dapat menyambungkan panggilan. Periksa jaringan lalu coba lagi.")));
   }

   /** A channel ("MIKA" or "REN") reported an error; the name is shown as "Mika" or "Ren". */
   public static String formatDisconnect(String language, String channelName) {
      // The first character is kept as it is and the rest is lower-cased in Locale.ROOT, so "ABC"
      // becomes "Abc" on any device locale. An empty name stays empty.
      String name = channelName.isEmpty() ? channelName
              : channelName.substring(0, 1) + channelName.substring(1).toLowerCase(Locale.ROOT);
      // The name is inserted into each of the twelve localized texts.
      return localize(language, Map.ofEntries(
              Map.entry("ko", name + "와의 연결이 끊어졌어요."),
              Map.entry("en", "The connection to " + name + " was lost."),
              Map.entry("ja", name + "との接続が切れました。"),
              Map.entry("zh", "与 " + name + " 的连接已断开。"),
              Map.entry("es", "Se perdió la conexión con " + name + "."),
              Map.entry("fr", "La connexion avec " + name + " a été perdue."),
              Map.entry("de", "Die Verbindung zu " + name + " wurde unterbrochen."),
              Map.entry("pt", "A conexão com " + name + " foi perdida."),
              Map.entry("it", "La connessione con " + name + " si è interrotta."),
              Map.entry("ru", "Соединение с " + name + " потеряно."),
              Map.entry("vi", "Mất kết nối với " + name + "."),
              Map.entry("id", "Koneksi dengan " + name + " terputus.")));
   }

   /** A channel ("MIKA" or "REN") could not finish its reply; the name is shown as "Mika" or "Ren". */
   public static String formatFailure(String language, String channelName) {
      // Same name shaping as formatDisconnect, for a reply that could not be finished.
      String name = channelName.isEmpty() ? channelName
              : channelName.substring(0, 1) + channelName.substring(1).toLowerCase(Locale.ROOT);
      return localize(language, Map.ofEntries(
              Map.entry("ko", name + "의 응답을 받지 못했어요. 다시 시도해 주세요."),
              Map.entry("en", name + " couldn't reply. Please try again."),
              Map.entry("ja", name + "から応答がありませんでした。もう一度お試しください。"),
              Map.entry("zh", name + " 未能回复，请重试。"),
              Map.entry("es", name + " no pudo responder. Inténtalo de nuevo."),
              Map.entry("fr", name + " n'a pas pu répondre. Veuillez réessayer."),
              Map.entry("de", name + " konnte nicht antworten. Bitte versuche es erneut."),
              Map.entry("pt", name + " não conseguiu responder. Tente novamente."),
              Map.entry("it", name + " non è riuscito a rispondere. Riprova."),
              Map.entry("ru", name + " не смог ответить. Попробуйте ещё раз."),
              Map.entry("vi", name + " không thể trả lời. Vui lòng thử lại."),
              Map.entry("id", name + " tidak dapat membalas. Silakan coba lagi.")));
   }

   /** Shown when Ren's reply was again not in the learning language and was dropped. */
   public static String languageErrorText(String language) {
      // Shown when a reply in the wrong language was dropped.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "렌의 대답이 학습 언어가 아니어서 표시하지 않았어요. 한 번 더 말해 보세요."),
              Map.entry("en", "Ren's reply wasn't in the language you're learning, so it was skipped. Try saying something again."),
              Map.entry("ja", "レンの返事が学習中の言語ではなかったため、表示しませんでした。もう一度話してみてください。"),
              Map.entry("zh", "Ren 的回复不是你正在学习的语言，已略过。请再说一次。"),
              Map.entry("es", "La respuesta de Ren no estaba en el idioma que aprendes, así que se omitió. Vuelve a decir algo."),
              Map.entry("fr", "La réponse de Ren n'était pas dans la langue que vous apprenez ; elle a été ignorée. Dites encore quelque chose."),
              Map.entry("de", "Rens Antwort war nicht in deiner Lernsprache und wurde übersprungen. Sag noch einmal etwas."),
              Map.entry("pt", "A resposta de Ren não estava no idioma que você aprende, então foi ignorada. Diga algo novamente."),
              Map.entry("it", "La risposta di Ren non era nella lingua che stai imparando ed è stata saltata. Prova a dire di nuovo qualcosa."),
              Map.entry("ru", "Ответ Рена был не на изучаемом языке и был пропущен. Скажите что-нибудь ещё раз."),
              Map.entry("vi", "Câu trả lời của Ren không bằng ngôn ngữ bạn đang học nên đã bị bỏ qua. Hãy nói lại lần nữa."),
              Map.entry("id", "Jawaban Ren tidak dalam bahasa yang kamu pelajari, jadi dilewati. Coba ucapkan sesuatu lagi.")));
   }

   /** Shown in the call when the microphone has delivered only silence for a while. */
   public static String silencePrompt(String language) {
      // Shown when the microphone has delivered only silence for a while.
      return localize(language, Map.ofEntries(
              Map.entry("ko", "마이크에서 소리가 들리지 않아요. 마이크가 꺼져 있지 않은지 확인해 주세요."),
              Map.entry("en", "No sound is coming from the microphone. Check that it isn't muted."),
              Map.entry("ja", "マイクの音が届いていません。マイクがオフになっていないか確認してください。"),
              Map.entry("zh", "麦克风没有声音，请确认麦克风没有被关闭。"),
              Map.entry("es", "No llega sonido del micrófono. Comprueba que no esté silenciado."),
              Map.entry("fr", "Aucun son ne vient du micro. Vérifiez qu’il n’est pas coupé."),
              Map.entry("de", "Vom Mikrofon kommt kein Ton. Prüfe, ob es stummgeschaltet ist."),
              Map.entry("pt", "Nenhum som está vindo do microfone. Verifique se ele não está mudo."),
              Map.entry("it", "Dal microfono non arriva alcun suono. Controlla che non sia disattivato."),
              Map.entry("ru", "С микрофона не поступает звук. Проверьте, не выключен ли он."),
              Map.entry("vi", "Không có âm thanh từ micro. Hãy kiểm tra micro có đang bị tắt không."),
              Map.entry("id", "Tidak ada suara dari mikrofon. Pastikan mikrofon tidak dibisukan.")));
   }

   /** The settings with the study reminder switched on or off; everything else is kept. */
   public static ReminderSettings applyReminderEnabled(ReminderSettings settings, boolean enabled) {
      // Only the enabled flag changes. With it false, computeAlert keeps the window closed and the
      // urgency NONE, while the items and days are kept.
      return new ReminderSettings(enabled, settings.label, settings.hour, settings.minute, settings.second,
              settings.startMillis, settings.endMillis, settings.snoozeMillis, settings.repeatMillis, settings.retryCount,
              settings.days, settings.windowMillis, settings.items, settings.active, settings.extras);
   }
}

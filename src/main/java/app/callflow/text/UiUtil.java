package app.callflow.text;

import android.content.Context;
import app.callflow.state.Languages;
import java.util.Map;

/** View helpers, localized messages and backend requests shared by the screens. */
public final class UiUtil {
   private UiUtil() {
   }

   public static int dp(Context context, int value) {
      return Math.round(value * context.getResources().getDisplayMetrics().density);
   }

   /** Picks the text for the language, falling back to English. */
   public static String localize(String language, Map<String, String> texts) {
      String text = texts.get(Languages.normalizeLanguage(language));
      return text != null ? text : texts.getOrDefault("en", "");
   }
}

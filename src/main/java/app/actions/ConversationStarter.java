/*
 * Resolves the voice for a new call and prepares it, then hands the results to the UI thread. The
 * saved voice id is looked up in the cached catalog for the learning language, falling back to the
 * catalog default. A found voice becomes a CallKey holding its portrait URL. UiUtil.prepareCall
 * runs with the session and billing store, and a ConversationTask carrying its outcome, the key,
 * start time, language pair and scenario is posted through runOnUiThread.
 */
package app.actions;

import android.content.Context;

import app.call.AssistOutcome;
import app.call.HttpCanceller;
import app.callflow.dialog.AppUtil;
import app.callflow.state.LanguagePair;
import app.callflow.state.Scenario;
import app.callflow.text.UiUtil;
import app.billing.BillingStateStore;
import app.voice.VoiceCatalog;
import app.voice.VoiceCatalogCache;
import app.voice.VoiceInfo;
import com.telteto.app.MainActivity;

public final class ConversationStarter implements Runnable {
   public final MainActivity activity;
   public final LanguagePair languagePair;
   public final HttpCanceller session;
   public final long startedAt;
   public final Scenario scenario;

   public ConversationStarter(MainActivity activity, LanguagePair languagePair, HttpCanceller session, long startedAt, Scenario scenario) {
       this.activity = activity;
       this.languagePair = languagePair;
       this.session = session;
       this.startedAt = startedAt;
       this.scenario = scenario;
   }

   @Override
    public final void run() {
        MainActivity mainActivity = this.activity;

        Context context = mainActivity.getApplicationContext();

        String voiceId = AppUtil.getVoiceId(context);

        VoiceCatalog catalog = VoiceCatalogCache.load(context, languagePair.learningLanguage);

        // Falls back to the catalog's default voice when the saved one is unknown.
        VoiceInfo info = null;
        if (catalog != null) {
            info = catalog.findVoice(voiceId);
            if (info == null) {
            	info = catalog.findVoice(catalog.defaultVoiceId);
            }
        }

        CallKey key = null;

        // The key stays null when the catalog could not be loaded or holds neither the saved nor
        // the default voice.
        if (info != null) {
            key = new CallKey(info, VoiceCatalog.joinUrl(catalog.baseUrl, info.portraitUrl));
        }

        BillingStateStore store = mainActivity.billingStore;
        // An invalid id, or one missing from a loaded catalog, is sent as an empty string. Even
        // when the default voice supplies the portrait, prepareCall then receives "".
        if (!VoiceCatalog.isValidId(voiceId) ||
            (catalog != null && catalog.findVoice(voiceId) == null)) {
            voiceId = "";
        }

        AssistOutcome assistOutcome = UiUtil.prepareCall(context, session, "voice_call", store, voiceId);

        // All results reach the UI through runOnUiThread.
        mainActivity.runOnUiThread(new ConversationTask(mainActivity, session, assistOutcome, key, startedAt, languagePair, scenario));
    }
}

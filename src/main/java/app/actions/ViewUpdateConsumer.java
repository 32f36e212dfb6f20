/*
 * Receives a result from an asynchronous source and acts on it by mode. Mode 0 forwards a
 * Translation, together with its AssistClient, message row and text, to the UI thread through
 * MainTasks. Mode 1 submits a report for the stored text and context, passing the stored Runnable
 * only when the reason is severe. Any other mode applies a VoiceCatalog to a picker row, its hint
 * and the picker.
 */
package app.actions;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteto.app.MainActivity;

import app.call.AssistClient;
import app.call.Translation;
import app.callflow.dialog.AppUtil;
import app.moderation.ReportReason;
import app.voice.VoiceCatalog;
import app.voice.VoiceInfo;
import app.voice.VoicePicker;

import java.util.Iterator;
import java.util.function.Consumer;

public final class ViewUpdateConsumer implements Consumer {
    public final int mode;
    public final MainActivity activity;
    /**
     * These three Object fields are typed by mode; the dedicated mode 1 constructor puts the
     * context in container, the Runnable in label and the reported text in binder.
     */
    public final Object container;
    public final Object label;
    public final Object binder;

    public ViewUpdateConsumer(MainActivity activity, Object container, Object label, Object binder, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.container = container;
        this.label = label;
        this.binder = binder;
    }

    @Override
    public final void accept(Object object) {
        switch (this.mode) {
            case 0: {
                AssistClient session = (AssistClient) this.container;
                MessageView row = (MessageView) this.label;
                String text = (String) this.binder;
                Translation translation = (Translation) object;
                MainActivity mainActivity = this.activity;
                mainActivity.runOnUiThread(new MainTasks(mainActivity, session, row, text, translation));
                return;
            }
            case 1: {
                String reportedText = (String) this.binder;
                String context = (String) this.container;
                Runnable onSevere = (Runnable) this.label;
                ReportReason reason = (ReportReason) object;
                // For a non-severe reason, submitReport receives null instead of the Runnable.
                Runnable runnable = reason.severe ? onSevere : null;
                this.activity.submitReport("", "MIKA", reportedText, context, reason, runnable);
                return;
            }
            default: {
                View row = (LinearLayout) this.container;
                View hint = (TextView) this.label;
                VoicePicker picker = (VoicePicker) this.binder;
                VoiceCatalog catalog = (VoiceCatalog) object;
                // A null catalog or one with no voices hides the whole row and, below, the hint,
                // and leaves the picker untouched.
                boolean hasVoices = catalog != null && !catalog.voices.isEmpty();
                row.setVisibility(hasVoices ? View.VISIBLE : View.GONE);
                // The hint is shown only when at least one voice has a preview.
                boolean hasPreview = false;
                if (hasVoices) {
                    Iterator iterator = catalog.voices.iterator();
                    while (iterator.hasNext()) {
                        if (((VoiceInfo) iterator.next()).portraitUrl != null) {
                            hasPreview = true;
                            break;
                        }
                    }
                }
                hint.setVisibility(hasPreview ? View.VISIBLE : View.GONE);
                if (hasVoices) {
                    // The selection prefers the voice id saved for the activity, then the
                    // catalog's default; if neither is found, the picker gets an empty id.
                    VoiceInfo selected = catalog.findVoice(AppUtil.getVoiceId(this.activity));
                    if (selected == null) {
                        selected = catalog.findVoice(catalog.defaultVoiceId);
                    }
                    picker.setVoiceSet(catalog, selected != null ? selected.id : "");
                }
                return;
            }
        }
    }

    public ViewUpdateConsumer(MainActivity activity, String reportedText, String context, Runnable runnable) {
        this.mode = 1;
        this.activity = activity;
        // Fields are filled to match the casts in the mode 1 branch of accept.
        this.binder = reportedText;
        this.container = context;
        this.label = runnable;
    }
}

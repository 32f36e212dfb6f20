/*
 * Consumes one async result and applies it to the screen, by kind. Kind 0 takes a voice catalog
 * and updates a progress bar, two text views and a voice picker. Any other kind takes a chosen
 * report reason and submits a report for the message through the activity, with a TaskRunnable on
 * the message view as its callback.
 */
package app.actions;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteto.app.MainActivity;

import app.call.TaskRunnable;
import app.callflow.dialog.AppUtil;
import app.moderation.ReportReason;
import app.voice.VoiceCatalog;
import app.voice.VoiceInfo;
import app.voice.VoicePicker;

import java.util.Iterator;
import java.util.function.Consumer;

public final class ResultViewConsumer implements Consumer
{
    /**
     * Selects the branch in accept and with it the types that first to fourth must hold; the casts
     * there are unchecked.
     */
    public final int kind;
    public final MainActivity activity;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    
    public ResultViewConsumer(final MainActivity activity, final Object first, final Object second, final Object third, final Object fourth, final int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
    
    @Override
    public final void accept(final Object o) {
        final int kind = this.kind;
        final Object fourth = this.fourth;
        final Object third = this.third;
        final Object second = this.second;
        final Object first = this.first;
        switch (kind) {
            default: {
                final String s = (String)first;
                final MessageView messageView = (MessageView)second;
                final String s2 = (String)third;
                final String s3 = (String)fourth;
                final ReportReason reportReason = (ReportReason)o;
                final String name = messageView.role.name();
                final TaskRunnable callback = new TaskRunnable(3, messageView);
                // submitReport gets the reason from the result, the message's role name, and the
                // three strings captured at construction.
                this.activity.submitReport(s, name, s2, s3, reportReason, callback);
                break;
            }
            case 0: {
                final ProgressBar progressBar = (ProgressBar)first;
                final TextView textView = (TextView)second;
                final TextView textView2 = (TextView)third;
                final VoicePicker voicePicker = (VoicePicker)fourth;
                final VoiceCatalog set = (VoiceCatalog)o;
                // The spinner is hidden as soon as any result arrives, even a null catalog.
                progressBar.setVisibility(View.GONE);
                // b is true only for a non-null catalog with at least one voice; it drives both
                // text views and whether the picker is touched.
                final boolean b = set != null && !set.voices.isEmpty();
                int visibility;
                if (b) {
                    visibility = View.GONE;
                }
                else {
                    visibility = View.VISIBLE;
                }
                textView.setVisibility(visibility);
                // shown only when at least one voice has a portrait
                int visibility2 = View.GONE;
                Label_0188: {
                    if (b) {
                        // With three voices of which only the second has a portraitUrl, the loop
                        // stops at the second and gives VISIBLE; with none it gives GONE.
                        final Iterator<VoiceInfo> iterator = set.voices.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().portraitUrl != null) {
                                visibility2 = View.VISIBLE;
                                break Label_0188;
                            }
                        }
                        visibility2 = View.GONE;
                    }
                }
                textView2.setVisibility(visibility2);
                // With no voices the picker is left as it was.
                if (!b) {
                    break;
                }
                VoiceInfo voiceInfo = null;
                Label_0226: {
                    if (set != null) {
                        // The saved voice id wins when the catalog has it; otherwise the catalog's
                        // default is tried. If the saved id "x" is missing and default "y" is
                        // found, the picker gets "y"; if neither is found, it gets an empty id.
                        voiceInfo = set.findVoice(AppUtil.getVoiceId(activity));
                        if (voiceInfo == null) {
                            voiceInfo = set.findVoice(set.defaultVoiceId);
                        }
                    }
                    else {
                        voiceInfo = null;
                    }
                    String id;
                    if (voiceInfo != null) {
                        id = voiceInfo.id;
                    }
                    else {
                        id = "";
                    }
                    voicePicker.setVoiceSet(set, id);
                    break Label_0226;
                }
            }
        }
    }
}

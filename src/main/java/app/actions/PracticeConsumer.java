package app.actions;

import app.call.AssistClient;
import app.call.Practice;
import com.telteto.app.MainActivity;

import java.util.function.Consumer;

/**
 * Takes a Practice produced off the UI thread and hands it to the UI thread through a ResultApplier.
 */
public final class PracticeConsumer implements Consumer {
    public final MainActivity activity;
    public final AssistClient session;
    public final int index;
    public final String tag;

    public PracticeConsumer(MainActivity activity, AssistClient session, int index, String tag) {
        this.activity = activity;
        this.session = session;
        this.index = index;
        this.tag = tag;
    }

    @Override
    public final void accept(Object audio) {
        // The cast fails with ClassCastException on anything that is not a Practice.
        Practice parsedCard = (Practice) audio;
        this.activity.runOnUiThread(new ResultApplier(this.activity, this.session, this.index, parsedCard, this.tag));
    }
}

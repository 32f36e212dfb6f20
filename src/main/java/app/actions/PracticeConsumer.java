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
    public final AssistClient client;
    public final int requestId;
    public final String phrase;

    public PracticeConsumer(MainActivity activity, AssistClient client, int requestId, String phrase) {
        this.activity = activity;
        this.client = client;
        this.requestId = requestId;
        this.phrase = phrase;
    }

    @Override
    public final void accept(Object audio) {
        // The cast fails with ClassCastException on anything that is not a Practice.
        Practice parsedCard = (Practice) audio;
        this.activity.runOnUiThread(new ResultApplier(this.activity, this.client, this.requestId, parsedCard, this.phrase));
    }
}

/*
 * Carries one checked request's arguments from requestAssist to the worker thread and, when run,
 * hands them back to the client's executeRealtimeRequest.
 */
package app.call;

import java.util.function.Consumer;

import app.callflow.state.LanguagePair;

// Holds one queued assist request.
final class AssistRequestTask implements Runnable
{
    private final AssistClient client;
    /**
     * An absolute System.nanoTime value fixed at enqueue time, so the remaining time shrinks while
     * the task waits.
     */
    private final long deadlineNanos;
    private final LanguagePair languages;
    private final String text;
    private final String goal;
    private final int mode;
    private final Consumer<AssistResult> callback;

    AssistRequestTask(final AssistClient client, final long deadlineNanos,
                      final LanguagePair languages, final String text,
                      final String goal, final int mode, final Consumer<AssistResult> callback)
    {
        this.client = client;
        this.deadlineNanos = deadlineNanos;
        this.languages = languages;
        this.text = text;
        this.goal = goal;
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        client.executeRealtimeRequest(deadlineNanos, languages, text, goal, mode, callback);
    }
}

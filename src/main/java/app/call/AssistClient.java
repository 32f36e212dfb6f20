/*
 * Queues assist requests for one background worker and runs each against a single shared realtime
 * session, replacing the session when the language pair changes. requestAssist checks the input
 * and either delivers null at once or enqueues an AssistRequestTask, which calls
 * executeRealtimeRequest on the worker thread. That method reuses or replaces the session under
 * lock, connects, sends the utterance, waits for the answer and hands it to deliver. The session
 * field and the closed flag are shared by caller threads, the worker and close, and lock guards
 * them. Callbacks also run under lock, so none starts after close has marked the client closed.
 */
package app.call;

import android.content.Context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONException;

import app.callflow.state.LanguagePair;
import app.callflow.state.Languages;

public final class AssistClient implements AutoCloseable
{
    /**
     * Annotate asks for a translation and pronunciation; practice asks for a suggested reply in
     * the learning language.
     */
    static final int MODE_ANNOTATE = 1;
    static final int MODE_PRACTICE = 2;

    private final Context context;
    /**
     * Holds at most six waiting tasks. Annotate requests may fill only five of them, which keeps a
     * slot for a practice request.
     */
    private final LinkedBlockingDeque<Runnable> pending = new LinkedBlockingDeque<>(6);
    /**
     * A single worker thread, so queued requests run one at a time.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, pending, new DaemonThreadFactory("telteto-ai-annotation"));
    /**
     * Guards session and the change of closed, and serialises delivery of callbacks.
     */
    private final Object lock = new Object();
    /**
     * Shared by consecutive requests. It is replaced when a request needs another language pair
     * and cleared after a failed attempt.
     */
    private RealtimeSession session;
    /**
     * Volatile so that unlocked checks see a close at once; every check that decides something is
     * repeated under lock.
     */
    private volatile boolean closed;

    public AssistClient(final Context context)
    {
        // Keeps the application context rather than the one given; null stays null, and
        // RealtimeSession.connect then fails without preparing a call.
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * Skips the callback once the client is closed. A null result tells the caller the request
     * failed.
     */
    private void deliver(final Consumer<AssistResult> callback,
                         final AssistResult result)
    {
        synchronized (lock)
        {
            if (!closed)
            {
                callback.accept(result);
            }
        }
    }

    /**
     * Returns without blocking. An accepted request's callback runs later on the worker thread; a
     * rejected one's runs on the calling thread. Nothing is delivered if the client is already
     * closed.
     */
    public void requestAssist(final String text, final String goal,
                              final String nativeLanguage, final String learningLanguage,
                              final int mode,
                              final Consumer<AssistResult> callback)
    {
        if (closed)
        {
            return;
        }
        // For example, native "ko" with learning "ko", blank text or 801 characters of text all
        // deliver null at once.
        if (!Languages.isSupported(nativeLanguage)
                || !Languages.isSupported(learningLanguage)
                || nativeLanguage.equals(learningLanguage)
                || text == null || text.trim().isEmpty()
                || text.length() > 800)
        {
            deliver(callback, null);
            return;
        }
        final LanguagePair languages = new LanguagePair(nativeLanguage, learningLanguage);
        // Null becomes "", and a longer goal keeps only its first 200 characters after trimming.
        final String bounded = goal == null ? "" : goal.trim();
        final String boundedGoal = bounded.length() > 200 ? bounded.substring(0, 200) : bounded;
        // The 20-second deadline starts at enqueue time, so time spent in the queue counts against
        // it.
        final long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(20L);
        final Runnable task = new AssistRequestTask(this, deadlineNanos,
                languages, text, boundedGoal, mode, callback);
        final boolean queued;
        synchronized (lock)
        {
            // Checked again under lock because close may have run after the earlier unlocked
            // check.
            if (closed)
            {
                return;
            }
            // Tasks go straight into the queue rather than through execute(), so a worker must already exist.
            executor.prestartCoreThread();
            // Practice requests go to the head of the queue and fail only when all six slots are
            // full. Annotate requests join the tail only while at least two slots are free.
            if (mode != MODE_ANNOTATE)
            {
                queued = pending.offerFirst(task);
            }
            else if (pending.remainingCapacity() <= 1 || !pending.offerLast(task))
            {
                queued = false;
            }
            else
            {
                queued = true;
            }
        }
        // A full queue answers the caller with null straight away.
        if (!queued)
        {
            deliver(callback, null);
        }
    }

    /**
     * Runs one request on the worker thread. Each attempt takes a session for the request's
     * language pair, connects it if its channel was never opened, waits for the configuration and
     * sends the utterance. It then waits for the parsed answer. A failed attempt aborts the
     * session and forgets it, so the next attempt or request starts a fresh one. The callback gets
     * the first non-null result, or null once attempts, retry rules or the deadline run out. It is
     * skipped if the client closes during the request.
     */
    void executeRealtimeRequest(final long deadlineNanos,
                                final LanguagePair languages,
                                final String text,
                                final String goal,
                                final int mode,
                                final Consumer<AssistResult> callback)
    {
            RealtimeSession current;
            AssistResult result = null;
            int attempts = 0;
            // At most two attempts while the client is open and the deadline has not passed.
            while (attempts < 2
                    && !closed
                    && System.nanoTime() < deadlineNanos)
            {
                synchronized (lock)
                {
                    if (closed)
                    {
                        return;
                    }
                    current = session;
                    // The session's instructions are built for one language pair, so a session for
                    // another pair is aborted and replaced.
                    if (current != null && !languages.equals(current.languages))
                    {
                        session.abort();
                        session = null;
                    }
                    if (session == null)
                    {
                        session = new RealtimeSession(context, languages);
                    }
                    current = session;
                }
                // The text was only checked for blankness before, so the utterance is trimmed
                // here.
                final String source = text.trim();
                result = null;
                final boolean open;
                // Held on the session's own monitor because its listener callbacks and finish
                // change closed under that monitor. Clearing itemSent makes the retry check
                // reflect only this attempt.
                synchronized (current)
                {
                    current.itemSent = false;
                    open = !current.closed;
                }
                // Connects only if the channel was never opened. It then waits, at most 8 seconds
                // or until the deadline, for sessionReady to become TRUE; a FALSE from finish, a
                // timeout or an interrupt all mean no answer.
                if (open
                        && (current.responding || current.connect(deadlineNanos))
                        && Boolean.TRUE.equals(RealtimeSession.awaitResult(current.sessionReady, deadlineNanos)))
                {
                    // A fresh future for each attempt, completed by the session's message handling
                    // through current.pending. This local hides the queue field of the same name.
                    final CompletableFuture<AssistResult> pending = new CompletableFuture<>();
                    boolean sent;
                    synchronized (current)
                    {
                        // Checked again because the session may have finished or the deadline
                        // passed while waiting for readiness.
                        if (current.closed || System.nanoTime() >= deadlineNanos)
                        {
                            sent = false;
                        }
                        else
                        {
                            // Resets the state of each request on a reused session. This keeps an
                            // earlier response's id, deltas or text out of this answer.
                            current.pending = pending;
                            current.mode = mode;
                            current.responseId = null;
                            current.outputText = null;
                            current.textBuffer.setLength(0);
                            try
                            {
                                current.sendUtterance(source, goal);
                                sent = true;
                            }
                            catch (final JSONException exception)
                            {
                                sent = false;
                            }
                        }
                    }
                    if (sent)
                    {
                        // Waits at most 8 seconds even if more of the deadline remains; for
                        // example, with 15 seconds left it gives up after 8.
                        result = RealtimeSession.awaitResult(pending, deadlineNanos);
                    }
                }
                if (result != null)
                {
                    break;
                }
                // Every failed attempt, a timeout included, aborts the session. It is cleared only
                // if it is still the shared one.
                current.abort();
                synchronized (lock)
                {
                    if (session == current)
                    {
                        session = null;
                    }
                }
                // Only annotate requests are retried after the utterance was sent.
                if (!current.retryable
                        || (mode != MODE_ANNOTATE && current.itemSent))
                {
                    break;
                }
                // For example, a transient server error before sending leaves retryable set, so a
                // second attempt runs on a new session if time remains.
                attempts++;
            }
            deliver(callback, result);
    }

    @Override
    public void close()
    {
        // Only the first call has any effect. Marking closed under lock stops any further
        // callbacks. shutdownNow then interrupts the worker, whose wait returns null, and drops
        // queued tasks without calling them back.
        final RealtimeSession activeSession;
        synchronized (lock)
        {
            if (closed)
            {
                return;
            }
            closed = true;
            // Read under lock and aborted after lock is released.
            activeSession = session;
        }
        if (activeSession != null)
        {
            activeSession.abort();
        }
        executor.shutdownNow();
    }
}

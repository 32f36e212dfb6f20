package app.callflow.state;

import app.callflow.signal.EventChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Delayed session work. Kind 0 delivers buffered events to each listener's sink;
 * if the state has moved on by the time it fires (epoch change), it
 * no-ops. Any other kind runs the session's follow-up.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final CallSession session;
    public final long seq;
    public final long attempt;

    /**
     * The second argument is stored as seq and checked against sessionEpoch. attempt is checked
     * against timerSeq.
     */
    public DispatchTask(CallSession session, long sessionEpoch, long attempt, int kind) {
        this.kind = kind;
        this.session = session;
        this.seq = sessionEpoch;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                CallSession session = this.session;
                long seq = this.seq;
                long attempt = this.attempt;
                CallUpdate newState = null;
                ArrayList<ListenerTextPair> toReceive = new ArrayList<>();

                synchronized (session.stateLock) {
                    // A newer session, a rescheduled timer or speech having stopped each make this
                    // run stale, so nothing is drained.
                    if (seq != session.sessionEpoch.get() || attempt != session.timerSeq || !session.speechActive) {
                        return;
                    }
                    newState = session.finishBufferedSpeech(toReceive);
                }

                // Delivery and emitting happen after the lock is released, so sink and listener
                // callbacks never run while holding stateLock.
                for (ListenerTextPair pair : toReceive) {
                    ((EventChannel) session.sinkFor(pair.listener)).send(pair.text);
                }
                session.emitState(newState);
                session.continueAfterSpeech();
            }
            default -> session.scheduleFollowUp(this.seq, this.attempt);
        }
    }

}

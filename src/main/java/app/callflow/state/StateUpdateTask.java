package app.callflow.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Delayed clear of the current speaker once their turn is over.
 *
 * <p>Guards against stale clears:
 * <ul>
 *   <li>Session epoch must still match — call ended/changed.</li>
 *   <li>Turn epoch must still match — a new turn has started.</li>
 *   <li>The speaker being cleared matches the current speaker.</li>
 *   <li>That speaker's audio channel is NOT currently open.</li>
 * </ul></p>
 *
 * <p>If any guard fails, it no-ops.</p>
 */
public final class StateUpdateTask implements Runnable {
    public final CallSession session;
    public final long connectionSeq;
    public final long attemptSeq;
    public final Speaker expectedState;

    public StateUpdateTask(CallSession session, long connectionSeq, long attemptSeq, Speaker expectedState) {
        this.session = session;
        this.connectionSeq = connectionSeq;
        this.attemptSeq = attemptSeq;
        this.expectedState = expectedState;
    }

    @Override
    public final void run() {
        CallUpdate planInfo = null;
        synchronized (session.stateLock) {
            // A mismatch on either epoch or on the speaker means a newer connection, turn or
            // speaker has superseded this task. Clearing now would wipe state that is no longer
            // ours.
            if (this.session.sessionEpoch.get() != this.connectionSeq || this.session.epoch.get() != this.attemptSeq || this.session.currentSpeaker != this.expectedState) {
                return;
            }
            // The speaker's audio is still open, so their turn has not really ended. The speaker
            // is left in place.
            if (
                    this.expectedState == Speaker.MIKA && this.session.mikaAudioOpen
                            || this.expectedState == Speaker.REN && this.session.renAudioOpen
            ) {
                return;
            }
            this.session.currentSpeaker = null;
            this.session.deferPlayback();

            String newLastTurn;
            // Only a Ren turn with resumeFlag set publishes a null last turn. That flag is
            // consumed just below, so this happens once.
            newLastTurn = this.expectedState == Speaker.REN && this.session.resumeFlag
                    ? null
                    : this.session.state.callId;

            if (this.expectedState == Speaker.REN && this.session.resumeFlag) {
                this.session.resumeFlag = false;
            }
            // The copy keeps the published list fixed when the transcript later grows. A null
            // record throws NullPointerException.
            List<Line> transcriptCopy = new ArrayList<>(this.session.transcript.size());
            for (Line turn : this.session.transcript) {
                transcriptCopy.add(Objects.requireNonNull(turn));
            }
            planInfo = this.session.publishState(
                            CallSession.copyState(
                                    this.session.state,
                                    this.session.state.state,
                                    null,
                                    this.session.userSpeaking,
                                    Collections.unmodifiableList(transcriptCopy),
                                    newLastTurn,
                                    this.session.state.choices,
                                    this.session.state.prompt
                    )
            );
        }
        // Both calls run after stateLock is released, so their callbacks never run while holding
        // it.
        this.session.emitState(planInfo);
        this.session.sendHintRequest();
    }
}

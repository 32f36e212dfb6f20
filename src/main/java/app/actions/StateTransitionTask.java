/*
 * Runs one of three call-session transitions picked by the constructor's code. Code 0 sets
 * speakState to 1 and resolves the listening state, code 1 requests a hint, and any other code
 * resumes speaking. Codes 0 and 1 change fields only inside session.stateLock and send events or
 * requests after leaving it.
 */
package app.actions;

import java.util.ArrayList;

import app.callflow.signal.EventChannel;
import app.callflow.signal.RealtimeEvents;
import app.callflow.state.CallSession;
import app.callflow.state.CallState;
import app.callflow.state.CallUpdate;
import app.callflow.state.ListenerTextPair;
import app.callflow.state.MessageSink;
import app.callflow.state.Speaker;

public final class StateTransitionTask implements Runnable {
    public final int action;
    public final CallSession session;

    public StateTransitionTask(CallSession callSession, int i) {
        this.action = i;
        this.session = callSession;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                CallSession callSession = this.session;
                callSession.getClass();
                ArrayList arrayList = new ArrayList();
                boolean notListening;
                CallUpdate snapshotState;
                synchronized (callSession.stateLock) {
                    if (callSession.state.state != CallState.ACTIVE) {
                        return;
                    }
                    // notListening is true unless listenState is 1; in that case listenState
                    // simply becomes 1, and continueAfterSpeech runs after the state is emitted.
                    notListening = callSession.listenState != 1;
                    callSession.speakState = 1;
                    if (notListening) {
                        callSession.listenState = 1;
                    } else if (callSession.quietSince != -1L) {
                        callSession.currentSpeaker = null;
                        callSession.listenState = 3;
                    } else {
                        callSession.listenState = callSession.currentSpeaker != null ? 2 : 3;
                    }
                    // This runs only when listenState was already 1. A reply is marked pending and
                    // buffered speech is finished into arrayList. User speech, the pending user
                    // line and the partial reply are cleared, and a clear-audio-buffer event is
                    // queued for MIKA.
                    if (!notListening) {
                        callSession.replyPending = true;
                        if (callSession.speechActive) {
                            callSession.finishBufferedSpeech(arrayList);
                        }
                        callSession.userSpeaking = false;
                        callSession.dropPendingUserLine();
                        callSession.partialReply = "";
                        arrayList.add(new ListenerTextPair(Speaker.MIKA, RealtimeEvents.clearAudioBufferEvent()));
                    }
                    snapshotState = callSession.snapshotState();
                }
                // Queued events go to each listener's sink in order before the state is emitted.
                for (Object item : arrayList) {
                    ListenerTextPair listenerTextPair = (ListenerTextPair) item;
                    MessageSink eventSink = callSession.sinkFor(listenerTextPair.listener);
                    ((EventChannel) eventSink).send(listenerTextPair.text);
                }
                callSession.emitState(snapshotState);
                if (notListening) {
                    callSession.continueAfterSpeech();
                    return;
                }
                return;
            case 1:
                synchronized (session.stateLock) {
                    // hintMode must be 0, and it is set to 2 before the lock is released, so a
                    // second run returns early instead of sending a second request.
                    if (session.state.state != CallState.ACTIVE || session.userSpeaking || session.speechActive || session.hintMode != 0) {
                        return;
                    }
                    session.hintMode = 2;
                }
                session.sendHintRequest();
                return;
            // MainActivityTask uses code 2, which lands here.
            default:
                this.session.resumeSpeaking();
                return;
        }
    }
}

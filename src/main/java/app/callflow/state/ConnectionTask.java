/*
 * Runs one delayed job chosen by kind, casting target to CallSession for kinds 0 to 2 and to
 * SyncManager otherwise. The session branches check seq and change fields under stateLock, and
 * build the next published state there. Only after unlocking do they cancel timers, emit the state
 * and touch audio, so those calls run without the lock held. seq acts as a connection epoch for
 * kind 0 and an audio token for kind 1, and is forwarded unchecked for the rest.
 */
package app.callflow.state;

import app.sync.SyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Delayed session task. Kind 0 is the connection-timeout guard: if the
 * state has already left CONNECTING by the time the task fires, it no-ops.
 * Otherwise it fires a NETWORK error with a user-visible message and
 * resets the state machine. Kind 1 clears the playing item, kind 2
 * announces the time limit, any other kind pushes the sync state.
 */
public final class ConnectionTask implements Runnable {
    /**
     * Must match the runtime type of target; a mismatch throws ClassCastException when the task
     * runs.
     */
    public final int kind;
    public final Object target;
    public final long seq;

    public ConnectionTask(Object target, long connectionSeq, int kind) {
        this.kind = kind;
        this.target = target;
        this.seq = connectionSeq;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                CallSession session = (CallSession) target;
                long seq = this.seq;
                CallUpdate pendingInterruption = null;
                ActionCallback limitHandle = null;
                ActionCallback floorHandle = null;

                synchronized (session.stateLock) {
                    // Example: a task built with seq 5 returns if sessionEpoch is now 6, or if it
                    // is still 5 but the state is anything other than CONNECTING.
                    if (session.sessionEpoch.get() != seq || session.state.state != CallState.CONNECTING) {
                        return;
                    }
                    // Bumping sessionEpoch makes any task holding the old value stale, since
                    // DispatchTask compares its seq with this counter.
                    session.sessionEpoch.incrementAndGet();
                    // Handles are taken and their fields cleared under the lock; cancel runs after
                    // unlocking, and either handle may be null.
                    floorHandle = session.floorTimer;
                    session.floorTimer = null;
                    limitHandle = session.limitTimer;
                    session.limitTimer = null;
                    // StateUpdateTask checks this second counter, and flushPlayback below receives
                    // its new value.
                    session.epoch.incrementAndGet();
                    session.resetTurnState();
                    session.quietSince = -1L;
                    session.currentSpeaker = null;
                    session.mikaAudioOpen = false;
                    session.renAudioOpen = false;
                    session.awaitingAnswer = false;
                    session.userSpeaking = false;

                    // requireNonNull throws on a null line, aborting after sessionEpoch and the
                    // turn fields were already reset.
                    List<Line> transcriptCopy = new ArrayList<>(session.transcript.size());
                    for (Line turn : session.transcript) {
                        transcriptCopy.add(Objects.requireNonNull(turn));
                    }

                    // Eleven codes get their own text and any other code falls to English; for
                    // example, normalized 'ko' gives Korean and 'nl' gives English.
                    String userError = switch (Languages.normalizeLanguage(session.currentLanguage())) {
                        case "zh" -> "连接超时";
                        case "id" -> "Waktu koneksi habis";
                        case "vi" -> "Quá thời gian kết nối";
                        case "fr" -> "Délai de connexion dépassé";
                        case "de" -> "Zeitüberschreitung bei der Verbindung";
                        case "it" -> "Connessione scaduta";
                        case "pt" -> "Tempo de conexão esgotado";
                        case "ru" -> "Время подключения истекло";
                        case "es" -> "Se agotó el tiempo de conexión";
                        case "ja" -> "接続がタイムアウトしました";
                        case "ko" -> "연결 시간이 초과되었습니다";
                        default -> "Connection timed out";
                    };

                    // The error state keeps the transcript and callId, forces userSpeaking to false
                    // and reloads choices from storage instead of reusing the current ones.
                    pendingInterruption = session.publishState(
                            CallSession.copyState(
                                    session.state,
                                    CallState.ERROR_NETWORK,
                                    null,
                                    false,
                                    Collections.unmodifiableList(transcriptCopy),
                                    session.state.callId,
                                    session.storage.loadReviews(),
                                    userError
                            )
                    );
                }
                if (floorHandle != null) floorHandle.cancel();
                if (limitHandle != null) limitHandle.cancel();

                // Emitted after unlocking, with the update built under the lock, before audio is
                // flushed and both sinks are disconnected.
                session.emitState(pendingInterruption);
                session.audioPlayer.flushPlayback(session.epoch.get());
                session.mikaSink.disconnect();
                session.renSink.disconnect();
            }
            case 1 -> {
                CallSession session = (CallSession) target;
                long seq = this.seq;
                CallUpdate planInfo = null;
                synchronized (session.stateLock) {
                    // Stale token or nothing playing: nothing to clear.
                    if (seq != session.audioToken || session.playingId == null) {
                        return;
                    }
                    // Cleared in the same locked step as the snapshot, so the emitted state
                    // already shows nothing playing.
                    session.playingId = null;
                    session.deferPlayback();
                    planInfo = session.snapshotState();
                }
                session.emitState(planInfo);
                session.continueAfterSpeech();
            }
            // seq is passed through unchecked, and no lock is taken here.
            case 2 -> ((CallSession) target).announceTimeLimit(this.seq);
            default -> {
                SyncManager sync = (SyncManager) target;
                long token = this.seq;
                var currentAccountId = sync.currentAccountId();
                // With no account nothing is pushed; a true result from resetIfOwnerChanged also
                // skips the push; otherwise pushState runs in replace mode with token.
                if (currentAccountId != null) {
                    if (!sync.resetIfOwnerChanged(currentAccountId)) {
                        sync.pushState(token, "replace", currentAccountId);
                    }
                }
            }
        }
    }
}

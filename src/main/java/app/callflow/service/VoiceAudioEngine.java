/*
 * Runs a two-way voice session on Android. start takes transient audio focus, switches to
 * communication mode and picks a route. It then opens a 24 kHz mono 16-bit AudioTrack fed by an
 * output thread and a 16 kHz mono 16-bit AudioRecord served by an input thread. Callers hand in
 * playback chunks and ordered tasks through enqueueFrame and enqueueTask, each tagged with a
 * generation number, and flushPlayback raises that number to drop everything still queued.
 * queueLock guards the queue, the current track and the played-frame count, so a track write, a
 * flush and the output shutdown cannot overlap. stop undoes the session, input side first, then
 * output, then the saved routing and mode.
 */
package app.callflow.service;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.activity.f_2;

import com.telteto.app.MainActivity;

import actions.ActivityCallback;
import app.actions.MainActivityTask;
import app.actions.MainTasks;
import app.actions.ResultConsumer;
import app.zalreren.AudioRouteHelper;
import app.moderation.TaskDispatcher;
import app.recording.RecordingConfigurator;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class VoiceAudioEngine {
    private static final int OUTPUT_SAMPLE_RATE = 24_000;
    private static final int INPUT_SAMPLE_RATE = 16_000;
    private static final int MAX_OUTPUT_CHUNKS = 512;
    /**
     * 24000 * 2 / 5 = 9600 bytes, which is 4800 16-bit mono frames, or 200 ms of audio at 24 kHz;
     * the track buffer is never sized below this.
     */
    private static final int MIN_OUTPUT_PREBUFFER_BYTES = OUTPUT_SAMPLE_RATE * 2 / 5;
    /**
     * 5120 bytes is 2560 16-bit samples, or 160 ms of microphone audio at 16 kHz.
     */
    private static final int MIN_INPUT_BUFFER_BYTES = 5_120;

    public boolean wasSpeakerphoneOn;
    public boolean bluetoothScoOn;
    public AudioDeviceInfo savedCommDevice;
    public AudioFocusRequest focusRequest;
    public volatile AudioRecorder frameListener;
    public AudioTrack pendingTrack;
    public Thread pendingThread;
    public AudioRecord recorder;
    public RecordingCallback recordingCallback;
    public AcousticEchoCanceler echoCanceler;
    public AudioTrack playbackTrack;
    public Thread inputThread;
    public Thread outputThread;
    public int savedAudioMode;
    /**
     * Registered with the AudioManager in start and unregistered in stop, on the main looper.
     */
    public final AudioDeviceListener deviceCallback = new AudioDeviceListener(this);
    /**
     * Raw queue holding both ChunkData audio chunks and TimedTask actions in arrival order; adds
     * happen only under queueLock after the generation and outputRunning checks.
     */
    public final LinkedBlockingQueue queue = new LinkedBlockingQueue<>();
    /**
     * Counts queued audio chunks only, not tasks; it is compared with MAX_OUTPUT_CHUNKS and reset
     * to zero by flushPlayback and stop.
     */
    public final AtomicInteger queuedFrames = new AtomicInteger(0);
    /**
     * Current playback generation; it only grows, via flushPlayback, and chunks or tasks tagged
     * with any other value are dropped.
     */
    public final AtomicLong generation = new AtomicLong(0L);
    public final AtomicBoolean active = new AtomicBoolean(false);
    public final AtomicBoolean inputRunning = new AtomicBoolean(false);
    public final AtomicBoolean outputRunning = new AtomicBoolean(false);
    public final AtomicBoolean outputActive = new AtomicBoolean(false);
    public final Object queueLock = new Object();
    public final Object trackLock = new Object();
    /**
     * True when the voice path goes to a headset-type device rather than the loudspeaker, as
     * decided by updateRoute.
     */
    public volatile boolean communicationRouted = false;
    /**
     * elapsedRealtime of the last change of outputActive from true to false; 0 means no playback
     * has ended since start.
     */
    public volatile long lastPlaybackTime = 0L;
    /**
     * Generation whose frames playbackFrames counts; -1 until start reads the current generation.
     */
    public long playbackGeneration = -1L;
    /**
     * Frames, not bytes, written to playbackTrack for playbackGeneration; awaitPlaybackDrain
     * compares it with the track's head position.
     */
    public long playbackFrames = 0L;
    public final Context context;
    public final AudioManager audioManager;

    public VoiceAudioEngine(MainActivity activity) {
        context = activity.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public final void start(ActivityCallback frameCallback, MainActivityTask microphoneStarted,
                ResultConsumer microphoneUnavailable, f_2 outputActivity) {
        // Any earlier session and pending track are torn down first, so calling start twice
        // restarts cleanly instead of leaking a recorder or track.
        stop();
        cancelPending();
        lastPlaybackTime = 0;
        communicationRouted = false;
        active.set(true);

        AudioManager manager = audioManager;
        if (manager != null) {
            // The mode and either the communication device (API 31+) or the speakerphone flag are
            // captured before anything is changed, so stop can restore them.
            savedAudioMode = manager.getMode();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                savedCommDevice = manager.getCommunicationDevice();
            } else {
                wasSpeakerphoneOn = manager.isSpeakerphoneOn();
            }
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(new AudioFocusListener(outputActivity),
                            new Handler(Looper.getMainLooper()))
                    .build();
            // Focus is requested before the mode switch, so a refused request leaves the device
            // mode and route untouched.
            if (manager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                active.set(false);
                throw new AudioFocusException("Audio focus unavailable");
            }
            this.focusRequest = focusRequest;
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            updateRoute();
            manager.registerAudioDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));
        }

        int minOutBufferSize = AudioTrack.getMinBufferSize(OUTPUT_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minOutBufferSize <= 0) throw new IllegalStateException("Unsupported playback audio format");
        // Example: if the platform minimum were 3840 bytes, max picks 9600, keeping 200 ms of
        // headroom for the output thread.
        int outBufferSize = Math.max(minOutBufferSize, MIN_OUTPUT_PREBUFFER_BYTES);
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(OUTPUT_SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(outBufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        // Track, frame count and generation are published together under queueLock so
        // writePlayback and awaitPlaybackDrain never see a new track paired with an old count.
        synchronized (queueLock) {
            playbackTrack = track;
            playbackFrames = 0;
            playbackGeneration = generation.get();
        }
        // playbackTrack is assigned before this check, so if the check throws, a later stop still
        // finds the track and releases it.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("Unable to initialize voice playback");
        track.play();

        outputRunning.set(true);
        // The output thread gets this engine and the track it must feed; outputRunning is set
        // first so enqueueFrame accepts chunks as soon as the thread can run.
        outputThread = new Thread(new TaskDispatcher(11, this, track), "telteto-audio-out");
        outputThread.start();

        int minInBufferSize = AudioRecord.getMinBufferSize(INPUT_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minInBufferSize <= 0) throw new IllegalStateException("Unsupported microphone audio format");
        int inBufferSize = Math.max(minInBufferSize, MIN_INPUT_BUFFER_BYTES);
        AudioRecord.Builder recorderBuilder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(INPUT_SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(inBufferSize);
        // Extra recorder configuration is applied only on API 30 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) RecordingConfigurator.configure(recorderBuilder);
        AudioRecord recorder = recorderBuilder.build();
        // Stored before the state check for the same reason as the track: stop releases it even if
        // initialization fails.
        this.recorder = recorder;
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("Unable to initialize microphone");

        // The echo canceler is bound to the recorder's session id, so it can only be created after
        // the recorder is built.
        int sessionId = recorder.getAudioSessionId();
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(sessionId);
            if (echoCanceler != null) echoCanceler.setEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            recordingCallback = new RecordingCallback(this, recorder, microphoneUnavailable);
            recorder.registerAudioRecordingCallback(new HandlerExecutor(new Handler(Looper.getMainLooper())), recordingCallback);
        }
        recorder.startRecording();
        // startRecording can return without error yet leave the recorder idle, so the state is
        // read back explicitly.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException("Unable to start microphone");

        // inputRunning is raised only after recording has started, just before the input thread is
        // launched with both microphone callbacks and the frame callback.
        inputRunning.set(true);
        inputThread = new Thread(new MainTasks(this, recorder, microphoneUnavailable, microphoneStarted, frameCallback, 5),
                "telteto-audio-in");
        inputThread.start();
    }

    public final void enqueueFrame(long generation, byte[] data) {
        // Cheap check outside the lock; it is repeated inside because stop may clear outputRunning
        // in between.
        if (data == null || data.length == 0 || !outputRunning.get()) return;
        synchronized (queueLock) {
            if (generation != this.generation.get() || !outputRunning.get()) return;
            // Once 512 chunks are waiting, new chunks are dropped silently rather than blocking
            // the caller.
            if (queuedFrames.get() >= MAX_OUTPUT_CHUNKS) return;
            // Output is marked active when a chunk is accepted, before the track has played it.
            setOutputActive(true);
            queuedFrames.incrementAndGet();
            queue.offer(new ChunkData(generation, data));
        }
    }

    public final boolean isOutputActive() {
        return outputActive.get();
    }

    public final void enqueueTask(long generation, Runnable action) {
        // With no output thread to run it, the action runs at once on the caller's thread, but
        // only if its generation is still current.
        if (!outputRunning.get()) {
            if (generation == this.generation.get()) action.run();
            return;
        }
        synchronized (queueLock) {
            if (generation != this.generation.get() || !outputRunning.get()) return;
            // Tasks go into the same queue as audio, so they run in order after the chunks queued
            // before them; they do not count toward the 512-chunk cap.
            queue.offer(new TimedTask(generation, action));
        }
    }

    public final void setOutputActive(boolean outputActive) {
        boolean previous = this.outputActive.getAndSet(outputActive);
        // Only a true-to-false change stamps lastPlaybackTime; repeated false calls keep the first
        // stop time.
        if (previous && !outputActive) lastPlaybackTime = SystemClock.elapsedRealtime();
    }

    public final void flushPlayback(long generation) {
        synchronized (queueLock) {
            // Generations only move forward: with current generation 3, flushPlayback(3) or (2)
            // does nothing, while flushPlayback(4) clears the queue and the track.
            if (generation <= this.generation.get()) return;
            this.generation.set(generation);
            queue.clear();
            queuedFrames.set(0);
            setOutputActive(false);
            playbackGeneration = generation;
            playbackFrames = 0;
            AudioTrack track = playbackTrack;
            if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    // pause and flush discard audio already in the track buffer, and play resumes
                    // it so later writes are heard; a track in a bad state is left as is.
                    track.pause();
                    track.flush();
                    track.play();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    public final void stop() {
        cancelPending();
        // compareAndSet clears active; the method returns early only when nothing was active,
        // running or allocated, so a half-finished start is still cleaned up.
        if (!active.compareAndSet(true, false)
                && !inputRunning.get()
                && !outputRunning.get()
                && recorder == null
                && playbackTrack == null) {
            return;
        }
        inputRunning.set(false);
        Thread inThread = inputThread;
        inputThread = null;
        // Interrupting the thread and then stopping the recorder wakes an input thread blocked in
        // a read.
        if (inThread != null) inThread.interrupt();
        if (recorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && recordingCallback != null) {
                recorder.unregisterAudioRecordingCallback(recordingCallback);
                recordingCallback = null;
            }
            try {
                recorder.stop();
            } catch (IllegalStateException ignored) {
            }
        }
        if (inThread != null) {
            try {
                // The input thread gets up to 250 ms to exit before the echo canceler and recorder
                // are released.
                inThread.join(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // outputRunning is cleared under queueLock, with the queue emptied, so an enqueueFrame or
        // enqueueTask that passed its check cannot add after the clear.
        synchronized (queueLock) {
            outputRunning.set(false);
            queue.clear();
            queuedFrames.set(0);
        }
        setOutputActive(false);
        Thread outThread = outputThread;
        outputThread = null;
        if (outThread != null) {
            // The output thread is stopped only after outputRunning is cleared and the queue
            // emptied, and the track is released only after this join.
            outThread.interrupt();
            try {
                outThread.join(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (queueLock) {
            // Track shutdown runs under queueLock so a writePlayback still in progress cannot
            // write to a released track.
            playbackFrames = 0;
            if (playbackTrack != null) {
                try {
                    playbackTrack.pause();
                    playbackTrack.flush();
                    playbackTrack.stop();
                } catch (IllegalStateException ignored) {
                }
                playbackTrack.release();
                playbackTrack = null;
            }
        }
        if (audioManager != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
                // The saved device is re-applied only if the device was already in communication
                // mode before start; otherwise clearing the communication device is enough.
                if (savedAudioMode == AudioManager.MODE_IN_COMMUNICATION
                        && savedCommDevice != null) {
                    AudioRouteHelper.routeToDevice(audioManager, savedCommDevice);
                }
                savedCommDevice = null;
            } else {
                // SCO is turned off only if updateRoute turned it on, leaving a link started
                // elsewhere alone.
                if (bluetoothScoOn) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    bluetoothScoOn = false;
                }
                audioManager.setSpeakerphoneOn(wasSpeakerphoneOn);
            }
            // The mode is restored last, after focus and routing are undone.
            audioManager.setMode(savedAudioMode);
        }
    }

    public final void cancelPending() {
        final Thread thread;
        final AudioTrack track;
        // Both pending fields are taken and nulled under trackLock, so two concurrent callers
        // cannot release the same track twice; the slow teardown then runs outside the lock.
        synchronized (trackLock) {
            thread = pendingThread;
            pendingThread = null;
            track = pendingTrack;
            pendingTrack = null;
        }
        if (thread != null) thread.interrupt();
        if (track != null) {
            // pause, flush and stop may throw on a track that never played; release runs
            // regardless.
            try {
                track.pause();
                track.flush();
                track.stop();
            } catch (IllegalStateException ignored) {
            }
            track.release();
        }
    }

    /** Prefers a private listening device and falls back to the loudspeaker when none is routed. */
    public final void updateRoute() {
        // On API 31+ routing goes through setCommunicationDevice; older releases use Bluetooth SCO
        // and the speakerphone flag below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo speakerDevice = null;
            AudioDeviceInfo preferredExternal = null;
            AudioDeviceInfo current = audioManager.getCommunicationDevice();
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    speakerDevice = device;
                } else if (isHeadsetDevice(device)) {
                    // The first headset-type device is taken unless another one matches the
                    // current communication device. Example: with a wired headset listed first and
                    // the Bluetooth device already current, the Bluetooth device is chosen.
                    if (preferredExternal == null
                            || current != null && current.getId() == device.getId()) {
                        preferredExternal = device;
                    }
                }
            }
            boolean routed = preferredExternal != null
                    && audioManager.setCommunicationDevice(preferredExternal);
            communicationRouted = routed;
            // If no headset is found or setCommunicationDevice refuses it, the built-in speaker is
            // routed through AudioRouteHelper.
            if (!routed && speakerDevice != null) {
                AudioRouteHelper.routeToDevice(audioManager, speakerDevice);
            }
            return;
        }
        boolean hasExternalHeadset = false;
        boolean hasBluetoothHeadset = false;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            // SCO devices are caught by this branch first, so hasExternalHeadset counts only the
            // other headset types.
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) hasBluetoothHeadset = true;
            else if (isHeadsetDevice(device)) hasExternalHeadset = true;
        }
        // A wired or other headset wins over Bluetooth, and a gone Bluetooth device also ends SCO,
        // but only if this engine started it.
        if ((!hasBluetoothHeadset || hasExternalHeadset) && bluetoothScoOn) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            bluetoothScoOn = false;
        }
        // SCO is started only when Bluetooth is the sole headset option, it is not already on, and
        // the platform allows SCO outside a phone call.
        if (hasBluetoothHeadset && !hasExternalHeadset && !bluetoothScoOn
                && !audioManager.isBluetoothScoOn() && audioManager.isBluetoothScoAvailableOffCall()) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            bluetoothScoOn = true;
        }
        communicationRouted = hasExternalHeadset || bluetoothScoOn || audioManager.isBluetoothScoOn();
        // The speakerphone is enabled exactly when no headset path is active.
        audioManager.setSpeakerphoneOn(!communicationRouted);
    }

    /** Waits up to 350 ms for the track to play out the frames written for this generation. */
    public final void awaitPlaybackDrain(AudioTrack track, long generation) throws InterruptedException {
        // Example: 350 ms at 15 ms per poll allows about 23 checks before giving up.
        long deadline = System.currentTimeMillis() + 350;
        while (outputRunning.get() && generation == this.generation.get()) {
            synchronized (queueLock) {
                // A track replaced by flushPlayback or stop, or a new generation, ends the wait at
                // once because the count no longer applies.
                if (playbackTrack != track || generation != playbackGeneration) return;
                // The head position is an unsigned 32-bit counter that can wrap, so it is widened
                // as unsigned before comparing with the frame count.
                if (Integer.toUnsignedLong(track.getPlaybackHeadPosition()) >= playbackFrames) return;
                if (System.currentTimeMillis() >= deadline) return;
            }
            Thread.sleep(15);
        }
    }

    public final void writePlayback(AudioTrack track, ChunkData frame) throws InterruptedException {
        byte[] data = frame.data;
        int offset = 0;
        long playedAtMs = SystemClock.elapsedRealtime();
        try {
            while (offset < data.length && !Thread.currentThread().isInterrupted()) {
                int written;
                synchronized (queueLock) {
                    // frame.time carries the chunk's generation; a flush or a new track since the
                    // chunk was queued discards the rest of it.
                    if (track != playbackTrack || frame.time != this.generation.get()) return;
                    if (frame.time != playbackGeneration) {
                        playbackGeneration = frame.time;
                        // The first chunk of a new generation restarts the played-frame count.
                        playbackFrames = 0;
                    }
                    setOutputActive(true);
                    // Non-blocking write under the lock: a full buffer returns 0 instead of
                    // stalling while flushPlayback or stop waits for queueLock.
                    written = track.write(data, offset, data.length - offset, AudioTrack.WRITE_NON_BLOCKING);
                    if (written < 0) return;
                    // Each 16-bit mono frame is 2 bytes, so 4800 bytes written adds 2400 frames,
                    // 100 ms at 24 kHz.
                    playbackFrames += written / 2L;
                }
                offset += written;
                // Zero means the track buffer is full; the 5 ms sleep happens outside the lock so
                // flushes can get in.
                if (written == 0) Thread.sleep(5);
            }
        } finally {
            // Reports the part of the chunk that actually reached the track.
            AudioRecorder listener = frameListener;
            // Nothing is reported when no bytes were written. Example: 3000 of 4800 bytes written
            // before a flush hands a 3000-byte copy to the listener, tagged 2 and stamped with the
            // time the write began.
            if (offset > 0 && listener != null) {
                if (offset != data.length) data = Arrays.copyOf(data, offset);
                listener.enqueueFrame((byte) 2, data, playedAtMs);
            }
        }
    }

    public static boolean isHeadsetDevice(AudioDeviceInfo device) {
        int type = device.getType();
        // Only these six types count as private listening devices; the built-in speaker and
        // earpiece are never treated as headsets.
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_HEARING_AID;
    }
}

package app.callflow.service;

/** Thrown by VoiceAudioEngine.start when the call cannot take audio focus. */
public final class AudioFocusException extends RuntimeException {
    public AudioFocusException(String message) {
        super(message);
    }
}

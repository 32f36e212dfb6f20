package app.study;

import app.callflow.state.LanguagePair;
import app.callflow.state.Speaker;

/**
 * One saved partner line of a call: the line as spoken, who said it, the language pair and the
 * translation and pronunciation shown with it. sessionId and lineId together identify it.
 */
public final class MemoryItem {
    public final String sessionId;
    public final String lineId;
    public final Speaker speaker;
    public final String characterName;
    public final String originalText;
    public final LanguagePair pair;
    public final String translation;
    public final String pronunciation;
    public final String sceneTitle;

    public MemoryItem(String sessionId, String lineId, Speaker speaker, String characterName, String originalText,
            LanguagePair pair, String translation, String pronunciation, String sceneTitle) {
        this.sessionId = sessionId;
        this.lineId = lineId;
        this.speaker = speaker;
        this.characterName = characterName;
        this.originalText = originalText;
        this.pair = pair;
        this.translation = translation;
        this.pronunciation = pronunciation;
        this.sceneTitle = sceneTitle;
    }
}

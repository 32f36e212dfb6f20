package app.callflow.state;

import java.util.Objects;

import app.actions.MiscUtil;

/**
 * Immutable snapshot of one turn. speaker and scene are required. mode is always FREE_SPEAK and
 * active is always true, so two turns can differ only in the constructor arguments.
 */
public final class Turn extends RecordBase
{
    public final String id;
    public final String reading;
    public final String romanization;
    public final String text;
    public final long timestamp;
    public final LanguagePair speaker;
    public final Scenario scene;
    public final InteractionMode mode;
    public final boolean muted;
    public final boolean active;
    
    public Turn(final String id, final String reading, final String romanization, final String text, final long timestamp, final LanguagePair speaker, final Scenario scene, final boolean muted) {
        super();
        this.id = id;
        this.reading = reading;
        this.romanization = romanization;
        this.text = text;
        this.timestamp = timestamp;
        // A null speaker or scene throws NullPointerException at construction; the string fields
        // may be null.
        this.speaker = Objects.requireNonNull(speaker);
        this.scene = Objects.requireNonNull(scene);
        this.mode = InteractionMode.FREE_SPEAK;
        this.muted = muted;
        this.active = true;
    }
    
    public final LanguagePair getSpeaker() {
        return this.speaker;
    }
    
    public final String getText() {
        return this.text;
    }
    
    public final Scenario getScene() {
        return this.scene;
    }
    
    public final boolean isActive() {
        return this.active;
    }
    
    @Override
    public final boolean equals(final Object o) {
        boolean equals;
        if (o instanceof Turn) {
            // Compares every field, mode and active included, so equals stays consistent with
            // hashCode.
            equals = (this.muted == ((Turn)o).muted && this.active == ((Turn)o).active && this.timestamp == ((Turn)o).timestamp && Objects.equals(this.id, ((Turn)o).id) && Objects.equals(this.reading, ((Turn)o).reading) && Objects.equals(this.romanization, ((Turn)o).romanization) && Objects.equals(this.text, ((Turn)o).text) && Objects.equals(this.speaker, ((Turn)o).speaker) && Objects.equals(this.scene, ((Turn)o).scene) && Objects.equals(this.mode, ((Turn)o).mode));
        }
        else {
            equals = false;
        }
        return equals;
    }
    
    @Override
    public final int hashCode() {
        // Fields are folded in the order equals lists them, with a factor of 31 between steps.
        // Keep both methods in step when adding a field.
        int result = Boolean.hashCode(this.muted) * 31;
        result = (Boolean.hashCode(this.active) + result) * 31;
        result = MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash((Long.hashCode(this.timestamp) + result) * 31, 31, this.id), 31, this.reading), 31, this.romanization), 31, this.text);
        result = (Objects.hashCode(this.speaker) + result) * 31;
        result = (Objects.hashCode(this.scene) + result) * 31;
        return Objects.hashCode(this.mode) + result;
    }
    
    @Override
    public final String toString() {
        final Long n = this.timestamp;
        final Boolean b = this.muted;
        final Boolean b2 = this.active;
        // Values must stay in the same order as the labels split below. A label without a value
        // would throw ArrayIndexOutOfBoundsException, and extra values are not printed.
        final Object[] values = new Object[] { this.id, this.reading, this.romanization, this.text, n, this.speaker, this.scene, this.mode, b, b2 };
        final String[] names;
        if ("a;b;c;d;e;f;g;h;i;j".length() == 0) {
            names = new String[0];
        }
        else {
            names = "a;b;c;d;e;f;g;h;i;j".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(Turn.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}

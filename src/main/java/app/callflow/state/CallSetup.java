package app.callflow.state;

import java.util.Objects;

import app.actions.MiscUtil;

/**
 * Immutable setup of one call: the realtime server's path and host, the voices, the time limit,
 * the pair and the scene. pair and scene are required. mode is always FREE_SPEAK and active is
 * always true, so two setups can differ only in the constructor arguments.
 */
public final class CallSetup extends RecordBase
{
    public final String path;
    public final String host;
    public final String mikaVoice;
    public final String renVoice;
    public final long timeLimitMs;
    public final LanguagePair pair;
    public final Scenario scene;
    public final InteractionMode mode;
    public final boolean unassisted;
    public final boolean active;
    
    public CallSetup(final String path, final String host, final String mikaVoice, final String renVoice, final long timeLimitMs, final LanguagePair pair, final Scenario scene, final boolean unassisted) {
        super();
        this.path = path;
        this.host = host;
        this.mikaVoice = mikaVoice;
        this.renVoice = renVoice;
        this.timeLimitMs = timeLimitMs;
        // A null pair or scene throws NullPointerException at construction; the string fields
        // may be null.
        this.pair = Objects.requireNonNull(pair);
        this.scene = Objects.requireNonNull(scene);
        this.mode = InteractionMode.FREE_SPEAK;
        this.unassisted = unassisted;
        this.active = true;
    }
    
    public final LanguagePair getPair() {
        return this.pair;
    }
    
    public final String getRenVoice() {
        return this.renVoice;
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
        if (o instanceof CallSetup) {
            // Compares every field, mode and active included, so equals stays consistent with
            // hashCode.
            equals = (this.unassisted == ((CallSetup)o).unassisted && this.active == ((CallSetup)o).active && this.timeLimitMs == ((CallSetup)o).timeLimitMs && Objects.equals(this.path, ((CallSetup)o).path) && Objects.equals(this.host, ((CallSetup)o).host) && Objects.equals(this.mikaVoice, ((CallSetup)o).mikaVoice) && Objects.equals(this.renVoice, ((CallSetup)o).renVoice) && Objects.equals(this.pair, ((CallSetup)o).pair) && Objects.equals(this.scene, ((CallSetup)o).scene) && Objects.equals(this.mode, ((CallSetup)o).mode));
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
        int result = Boolean.hashCode(this.unassisted) * 31;
        result = (Boolean.hashCode(this.active) + result) * 31;
        result = MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash(MiscUtil.mixHash((Long.hashCode(this.timeLimitMs) + result) * 31, 31, this.path), 31, this.host), 31, this.mikaVoice), 31, this.renVoice);
        result = (Objects.hashCode(this.pair) + result) * 31;
        result = (Objects.hashCode(this.scene) + result) * 31;
        return Objects.hashCode(this.mode) + result;
    }
    
    @Override
    public final String toString() {
        final Long n = this.timeLimitMs;
        final Boolean b = this.unassisted;
        final Boolean b2 = this.active;
        // Values must stay in the same order as the labels split below. A label without a value
        // would throw ArrayIndexOutOfBoundsException, and extra values are not printed.
        final Object[] values = new Object[] { this.path, this.host, this.mikaVoice, this.renVoice, n, this.pair, this.scene, this.mode, b, b2 };
        final String[] names;
        if ("a;b;c;d;e;f;g;h;i;j".length() == 0) {
            names = new String[0];
        }
        else {
            names = "a;b;c;d;e;f;g;h;i;j".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(CallSetup.class, builder, "[");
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

/*
 * Holds one call's state in final fields: phase, current speaker, mute flag, participants, id,
 * scenario, choices, prompt and end reason. Equality, hash and text form are all built from these
 * nine fields, so two snapshots with the same values compare equal. The lists are stored as
 * passed, not copied.
 */
package app.callflow.state;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.actions.MiscUtil;

public final class Call extends RecordBase
{
    public final CallState state;
    public final Speaker speaker;
    public final boolean muted;
    public final List<String> participants;
    public final String callId;
    public final Scenario scene;
    public final List choices;
    public final String prompt;
    public final StopReason endReason;
    
    /**
     * Starts a call with no speaker, unmuted, with an empty participant list, no id or prompt and
     * end reason NONE. Only the phase, scenario and choices come from the caller.
     */
    public Call(final CallState callState, final Scenario scenario, final List list) {
        this(callState, (Speaker)null, false, Collections.<String>emptyList(), null, scenario, list, (String)null, StopReason.NONE);
    }
    
    /**
     * Worked cases of the end-reason rule: ACTIVE with some reason R stores NONE, ENDED with null
     * stores NONE, and ENDED with R stores R.
     */
    public Call(final CallState callState, final Speaker speaker, final boolean muted, final List<String> participants, final String callId, final Scenario scenario, final List choices, final String prompt, final StopReason stopReason) {
        // An end reason is only kept once the call has ended.
        final StopReason reason = stopReason == null || callState != CallState.ENDED ? StopReason.NONE : stopReason;
        this.state = callState;
        this.speaker = speaker;
        this.muted = muted;
        this.participants = participants;
        this.callId = callId;
        this.scene = scenario;
        this.choices = choices;
        this.prompt = prompt;
        this.endReason = reason;
    }
    
    public final Speaker getSpeaker() {
        return this.speaker;
    }
    
    public final List getChoices() {
        return this.choices;
    }
    
    public final boolean isMuted() {
        return this.muted;
    }
    
    @Override
    public final boolean equals(final Object o) {
        boolean equals;
        if (o instanceof Call) {
            // muted is compared first as a primitive. The other eight fields use Objects.equals,
            // so a null field matches only a null field.
            equals = (this.muted == ((Call)o).muted && Objects.equals(this.state, ((Call)o).state) && Objects.equals(this.speaker, ((Call)o).speaker) && Objects.equals(this.participants, ((Call)o).participants) && Objects.equals(this.callId, ((Call)o).callId) && Objects.equals(this.scene, ((Call)o).scene) && Objects.equals(this.choices, ((Call)o).choices) && Objects.equals(this.prompt, ((Call)o).prompt) && Objects.equals(this.endReason, ((Call)o).endReason));
        }
        else {
            equals = false;
        }
        return equals;
    }
    
    @Override
    public final int hashCode() {
        // Starts from muted, then for each later field adds its hash and multiplies by 31. The
        // callId and prompt steps go through MiscUtil.mixHash, and endReason is added last without
        // a multiply.
        int result = Boolean.hashCode(this.muted) * 31;
        result = (Objects.hashCode(this.state) + result) * 31;
        result = (Objects.hashCode(this.speaker) + result) * 31;
        result = MiscUtil.mixHash((Objects.hashCode(this.participants) + result) * 31, 31, this.callId);
        result = (Objects.hashCode(this.scene) + result) * 31;
        result = MiscUtil.mixHash((Objects.hashCode(this.choices) + result) * 31, 31, this.prompt);
        return Objects.hashCode(this.endReason) + result;
    }
    
    @Override
    public final String toString() {
        final Boolean b = this.muted;
        // The order here must match the labels split below, because the two arrays are paired by
        // index.
        final Object[] values = new Object[] { this.state, this.speaker, b, this.participants, this.callId, this.scene, this.choices, this.prompt, this.endReason };
        final String[] names;
        if ("a;b;c;d;e;f;g;h;i".length() == 0) {
            names = new String[0];
        }
        else {
            // Splitting the literal on ';' gives nine labels, one for each of the nine values.
            names = "a;b;c;d;e;f;g;h;i".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(Call.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // A separator goes between pairs but not after the last one.
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}

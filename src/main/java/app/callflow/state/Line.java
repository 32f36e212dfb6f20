/*
 * Holds one spoken line: its text, speaker, reading and whether it has been played. Equality, hash
 * and text form are all based on these values.
 */
package app.callflow.state;

import java.util.Objects;

import app.actions.MiscUtil;

public final class Line extends RecordBase
{
    public final String text;
    public final Speaker speaker;
    public final String reading;
    /**
     * Set at construction and never changed, so marking a line played means building a new Line.
     */
    public final boolean played;
    
    public Line(final String text, final Speaker speaker, final String reading, final boolean played) {
        super();
        this.text = text;
        this.speaker = speaker;
        this.reading = reading;
        this.played = played;
    }
    
    @Override
    public final boolean equals(final Object o) {
        boolean equals;
        if (o instanceof Line) {
            // speaker is dereferenced directly here and in hashCode, so both need a non-null
            // speaker. text and reading go through Objects.equals.
            equals = (this.played == ((Line)o).played && Objects.equals(this.text, ((Line)o).text) && this.speaker.equals(((Line)o).speaker) && Objects.equals(this.reading, ((Line)o).reading));
        }
        else {
            equals = false;
        }
        return equals;
    }
    
    @Override
    public final int hashCode() {
        // played seeds the hash and text is folded in through MiscUtil.mixHash. Then speaker is
        // added and multiplied by 31, and reading is added last.
        int result = MiscUtil.mixHash(Boolean.hashCode(this.played) * 31, 31, this.text);
        result = (this.speaker.hashCode() + result) * 31;
        return Objects.hashCode(this.reading) + result;
    }
    
    @Override
    public final String toString() {
        final Boolean b = this.played;
        // The order text, speaker, reading, played must match the four labels split below.
        final Object[] values = new Object[] { this.text, this.speaker, this.reading, b };
        final String[] names;
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        }
        else {
            names = "a;b;c;d".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(Line.class, builder, "[");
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

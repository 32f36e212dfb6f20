/*
 * Holds one answer option of a scene as four strings. SceneLoader.parseScene builds it with a
 * non-blank label, short text and full text, and with a reading that is an empty string when the
 * JSON has none.
 */
package app.callflow.state;

import java.util.Objects;

import app.actions.MiscUtil;

public final class Choice extends RecordBase
{
    public final String label;
    public final String shortText;
    public final String fullText;
    public final String reading;
    
    public Choice(final String label, final String shortText, final String fullText, final String reading) {
        super();
        this.label = label;
        this.shortText = shortText;
        this.fullText = fullText;
        this.reading = reading;
    }
    
    @Override
    public final boolean equals(final Object o) {
        boolean equals;
        if (o instanceof Choice) {
            // All four strings are compared with Objects.equals, so a null field matches only a
            // null field.
            equals = (Objects.equals(this.label, ((Choice)o).label) && Objects.equals(this.shortText, ((Choice)o).shortText) && Objects.equals(this.fullText, ((Choice)o).fullText) && Objects.equals(this.reading, ((Choice)o).reading));
        }
        else {
            equals = false;
        }
        return equals;
    }
    
    @Override
    public final int hashCode() {
        // Takes the label hash times 31, folds in shortText and then fullText through
        // MiscUtil.mixHash, and adds reading's hash last.
        final int result = MiscUtil.mixHash(MiscUtil.mixHash(Objects.hashCode(this.label) * 31, 31, this.shortText), 31, this.fullText);
        return Objects.hashCode(this.reading) + result;
    }
    
    @Override
    public final String toString() {
        final Object[] values = new Object[] { this.label, this.shortText, this.fullText, this.reading };
        final String[] names;
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        }
        else {
            // Four labels pair by index with label, shortText, fullText and reading.
            names = "a;b;c;d".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(Choice.class, builder, "[");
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

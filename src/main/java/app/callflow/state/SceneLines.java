/*
 * Holds the parsed text for one scene, taken from the ko and ja sections of the scene JSON. When
 * built by SceneLoader.parseScene, koWarmups holds three non-blank lines, koReadings three entries
 * that may be blank, and choices two Choice objects. jaWarmups then holds three non-blank lines
 * and jaLabels two non-blank labels, all in unmodifiable lists.
 */
package app.callflow.state;

import java.util.List;
import java.util.Objects;

import app.actions.MiscUtil;

public final class SceneLines extends RecordBase
{
    public final List<String> koWarmups;
    /**
     * Holds one reading per ko warmup, matched by index. Every entry is an empty string when the
     * scene JSON has no readings array.
     */
    public final List<String> koReadings;
    public final List<Choice> choices;
    public final List<String> jaWarmups;
    /**
     * Has two entries, the same count as choices.
     */
    public final List<String> jaLabels;
    
    public SceneLines(final List<String> koWarmups, final List<String> koReadings, final List<Choice> choices, final List<String> jaWarmups, final List<String> jaLabels) {
        super();
        this.koWarmups = koWarmups;
        this.koReadings = koReadings;
        this.choices = choices;
        this.jaWarmups = jaWarmups;
        this.jaLabels = jaLabels;
    }
    
    @Override
    public final boolean equals(final Object o) {
        boolean equals;
        if (o instanceof SceneLines) {
            equals = (Objects.equals(this.koWarmups, ((SceneLines)o).koWarmups) && Objects.equals(this.koReadings, ((SceneLines)o).koReadings) && Objects.equals(this.choices, ((SceneLines)o).choices) && Objects.equals(this.jaWarmups, ((SceneLines)o).jaWarmups) && Objects.equals(this.jaLabels, ((SceneLines)o).jaLabels));
        }
        else {
            equals = false;
        }
        return equals;
    }
    
    @Override
    public final int hashCode() {
        // Adds each list's hash in field order, multiplying by 31 between steps; jaLabels is added
        // last without a multiply.
        int result = Objects.hashCode(this.koWarmups) * 31;
        result = (Objects.hashCode(this.koReadings) + result) * 31;
        result = (Objects.hashCode(this.choices) + result) * 31;
        result = (Objects.hashCode(this.jaWarmups) + result) * 31;
        return Objects.hashCode(this.jaLabels) + result;
    }
    
    @Override
    public final String toString() {
        final Object[] values = new Object[] { this.koWarmups, this.koReadings, this.choices, this.jaWarmups, this.jaLabels };
        final String[] names;
        if ("a;b;c;d;e".length() == 0) {
            names = new String[0];
        }
        else {
            names = "a;b;c;d;e".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(SceneLines.class, builder, "[");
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

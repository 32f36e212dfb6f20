/*
 * Holds the warmup lines and choice lines for one scene as string lists.
 * SceneLoader.parseExercises fills it with exactly three non-blank warmups and two non-blank
 * choices.
 */
package app.callflow.state;

import java.util.List;
import java.util.Objects;

import app.actions.MiscUtil;

public final class Exercise extends RecordBase
{
    public final List<String> warmups;
    public final List<String> choices;
    
    public Exercise(final List<String> warmups, final List<String> choices) {
        super();
        this.warmups = warmups;
        this.choices = choices;
    }
    
    @Override
    public final boolean equals(final Object o) {
        boolean equals;
        if (o instanceof Exercise) {
            // Both lists are compared with Objects.equals, which uses List.equals element by
            // element when both lists are non-null.
            equals = (Objects.equals(this.warmups, ((Exercise)o).warmups) && Objects.equals(this.choices, ((Exercise)o).choices));
        }
        else {
            equals = false;
        }
        return equals;
    }
    
    @Override
    public final int hashCode() {
        // Multiplies the warmups hash by 31 and adds the choices hash; a null list counts as 0.
        return Objects.hashCode(this.warmups) * 31 + Objects.hashCode(this.choices);
    }
    
    @Override
    public final String toString() {
        final Object[] values = new Object[] { this.warmups, this.choices };
        final String[] names;
        if ("a;b".length() == 0) {
            names = new String[0];
        }
        else {
            // Labels a and b pair by index with warmups and choices.
            names = "a;b".split(";");
        }
        final StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(Exercise.class, builder, "[");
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

/*
 * Value holder for three strings with field-wise equality, a hash built from the same fields, and
 * a labelled toString.
 */
package app.actions;

import app.callflow.state.MapPutHelper;

import java.util.Objects;

public final class StringTriple extends MapPutHelper
{
    public final String first;
    public final String second;
    public final String third;

    public StringTriple(String f, String s, String t)
    {
        this.first = f;
        this.second = s;
        this.third = t;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (obj instanceof StringTriple)
        {
            StringTriple other = (StringTriple)obj;
            // Objects.equals makes each comparison null-safe, so two triples with null in the same
            // positions are equal.
            return Objects.equals(this.first, other.first) && Objects.equals(this.second, other.second) && Objects.equals(this.third, other.third);
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        int result = 31 * Objects.hashCode(this.first);
        result = MiscUtil.mixHash(result, 31, this.second);
        return Objects.hashCode(this.third) + result;
    }

    @Override
    public final String toString()
    {
        Object[] values = new Object[]{this.first, this.second, this.third};
        String[] names;
        if ("a;b;c".length() == 0)
        {
            names = new String[0];
        }
        else
        {
            // The labels a, b and c pair by index with the three values. For example, first x,
            // second null and third z print as the class-name prefix followed by a=x, b=null, c=z
            // and a closing bracket.
            names = "a;b;c".split(";");
        }
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(StringTriple.class, builder, "[");
        for (int i = 0; i < names.length; i++)
        {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1)
            {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}

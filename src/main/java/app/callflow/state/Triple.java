/*
 * Holds three nullable strings as an immutable value with field-by-field equality, a hash mixed
 * from all three fields, and a labelled string form.
 */
package app.callflow.state;

import app.actions.MiscUtil;

import java.util.Objects;

/** Immutable value holding three strings. */
public final class Triple extends MapPutHelper {
  public final String one;
  public final String two;
  public final String three;

  public Triple(String one, String two, String three) {
    this.one = one;
    this.two = two;
    this.three = three;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof Triple) {
      Triple t = (Triple) o;
      if (Objects.equals(one, t.one) && Objects.equals(two, t.two)
          && Objects.equals(three, t.three)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Nulls hash to 0 through Objects.hashCode; the first field's hash times 31 is mixed with the
    // second field by MiscUtil.mixHash, and the third field's hash is added last.
    int combined = MiscUtil.mixHash(Objects.hashCode(one) * 31, 31, two);
    return Objects.hashCode(three) + combined;
  }

  @Override
  public final String toString() {
    Object[] values = {one, two, three};
    String[] names = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
    Class<Triple> c = Triple.class;
    StringBuilder builder = new StringBuilder();
    MiscUtil.appendClassName(c, builder, "[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) {
        builder.append(", ");
      }
    }
    return builder.append("]").toString();
  }
}

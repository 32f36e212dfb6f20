package app.callflow.state;

import app.actions.MiscUtil;

import java.util.Objects;

/** Immutable value holding four strings. */
public final class Quad extends MapPutHelper {
  public final String first;
  public final String second;
  public final String third;
  public final String fourth;

  public Quad(String first, String second, String third, String fourth) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof Quad) {
      Quad t = (Quad) o;
      // A null field equals only a null field in the same position.
      if (Objects.equals(first, t.first) && Objects.equals(second, t.second) && Objects.equals(third, t.third)
          && Objects.equals(fourth, t.fourth)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Chains all four fields, like equals, so equal quads hash alike; null fields hash as 0.
    int combined = MiscUtil.mixHash(MiscUtil.mixHash(Objects.hashCode(first)
                * 31, 31, second), 31, third);
    return Objects.hashCode(fourth) + combined;
  }

  @Override
  public final String toString() {
    Object[] values = {first, second, third, fourth};
    // Labels pair with values by position, so both arrays must stay the same length and order.
    String[] names = "a;b;c;d".length() == 0 ? new String[0] : "a;b;c;d".split(";");
    Class<Quad> c = Quad.class;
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

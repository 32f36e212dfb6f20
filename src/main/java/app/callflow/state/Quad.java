package app.callflow.state;

import app.actions.MiscUtil;

import java.util.Objects;

/** Immutable value holding four strings. */
public final class Quad extends MapPutHelper {
  public final String one;
  public final String two;
  public final String three;
  public final String four;

  public Quad(String one, String two, String three, String four) {
    this.one = one;
    this.two = two;
    this.three = three;
    this.four = four;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof Quad) {
      Quad t = (Quad) o;
      // A null field equals only a null field in the same position.
      if (Objects.equals(one, t.one) && Objects.equals(two, t.two) && Objects.equals(three, t.three)
          && Objects.equals(four, t.four)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Chains all four fields, like equals, so equal quads hash alike; null fields hash as 0.
    int combined = MiscUtil.combineHash(MiscUtil.combineHash(Objects.hashCode(one)
                * 31, 31, two), 31, three);
    return Objects.hashCode(four) + combined;
  }

  @Override
  public final String toString() {
    Object[] values = {one, two, three, four};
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

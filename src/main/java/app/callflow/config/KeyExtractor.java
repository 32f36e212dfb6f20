package app.callflow.config;

import java.util.function.Function;

import app.callflow.state.Scenario;

public final class KeyExtractor implements Function {
  public final int kind;
  public KeyExtractor(int kind) {
    this.kind = kind;
  }
  @Override
  public Object apply(Object t) {
    // kind 0 reads a Phrase id and kind 1 a Scenario id. Any other kind expects product details
    // (m.l_2). A mismatched argument throws ClassCastException.
    switch (kind) {
    case 0: return ((Phrase) t).id;
    case 1: return ((Scenario) t).id;
    default: return ((m.l_2) t).c;
    }
  }
}

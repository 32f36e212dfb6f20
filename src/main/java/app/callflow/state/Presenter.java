package app.callflow.state;

/** Callback interface for showing conversation text. */
public interface Presenter {

  /** Shows a piece of text. */
  void showMessage(String text);

  /** Removes all shown text. */
  void clear();

  /** Shows a hint attached to a message. */
  void showHint(int messageId, String payload);
}

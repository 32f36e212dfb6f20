package app.callflow.state;

/** How much help the learner gets when answering. */
public enum InteractionMode {

  /** The learner listens and chooses an answer. */
  LISTEN_AND_CHOOSE,
  /** The learner speaks with hints. */
  HINT_SPEAK,
  /** The learner speaks freely. */
  FREE_SPEAK
}

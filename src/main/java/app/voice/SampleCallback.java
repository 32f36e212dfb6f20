/*
 * Delivers the result of one sample download on the handler's thread and, when the sample is
 * ready, plays it.
 */
package app.voice;

import java.io.File;

import app.moderation.TaskDispatcher;

public final class SampleCallback implements Runnable {

  public final VoiceSampleManager manager;
  public final int generation;
  public final int resultCode;
  public final com.google.android.gms.internal.play_billing.n_2 callback;
  public final String key;
  public final File file;

  @Override
  public void run() {
    VoiceSampleManager manager = this.manager;
    // Results of an outdated request are dropped.
    if (this.generation == manager.generation) {
      // Clearing the pending state first sends loadingChanged(key, false) to the waiting callback
      // before it hears the result.
      manager.cancelPending();
      if (resultCode != VoiceSampleManager.RESULT_READY) {
        // requestEnded receives true for a busy result and false for an error.
        callback.requestEnded(resultCode == VoiceSampleManager.RESULT_BUSY);
        return;
      }
      // When the preferences supplier returns false, the downloaded file stays cached but is not
      // played.
      if (manager.preferences.getAsBoolean()) {
        manager.loader.play(key, file, null, new TaskDispatcher(2, file, callback));
      }
    }
  }

  public SampleCallback(VoiceSampleManager manager, int generation, int resultCode, com.google.android.gms.internal.play_billing.n_2 callback, String key, File file) {
    this.manager = manager;
    this.generation = generation;
    this.resultCode = resultCode;
    this.callback = callback;
    this.key = key;
    this.file = file;
  }
}

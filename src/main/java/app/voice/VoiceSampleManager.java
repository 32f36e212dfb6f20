package app.voice;

import android.os.Handler;
import android.os.Looper;

import com.telteto.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import app.actions.ShowingSupplier;

public final class VoiceSampleManager {

  /**
   * 4 * 1024 * 1024 bytes, the upper limit for a downloaded sample.
   */
  static final long MAX_SAMPLE_BYTES = 4_194_304L;

  static final int RESULT_READY = 1;

  static final int RESULT_BUSY = 2;

  static final int RESULT_ERROR = 3;

  public final Handler handler = new Handler(Looper.getMainLooper());

  public final ExecutorService executor;

  public final File cacheDir;

  public final ShowingSupplier preferences;

  public final com.google.android.gms.internal.play_billing.n_2 loader = new com.google.android.gms.internal.play_billing.n_2();

  /**
   * A download result is used only while this still equals the value captured when the download
   * was created.
   */
  public int generation = 0;

  public String pendingKey = "";

  public com.google.android.gms.internal.play_billing.n_2 pendingLoader = null;

  // Reads the "code" field of a JSON error body; "" when absent or unreadable.
  public static String readErrorCode(InputStream stream) {
    if (stream == null) {
      return "";
    }
    try (InputStream input = stream;
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[2048];
      int read;
      // The check runs after each read, so at most 16383 + 2048 bytes are kept. A cut-off body
      // fails to parse and yields "".
      while ((read = input.read(buffer)) >= 0 && output.size() < 16384) {
        output.write(buffer, 0, read);
      }

      JSONObject json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      // isNull is true both for a missing field and for JSON null.
      return json.isNull("code") ? "" : json.optString("code", "");
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * The fields are cleared before loadingChanged is called, so a call back into this object sees nothing
   * pending.
   */
  public void cancelPending() {
    com.google.android.gms.internal.play_billing.n_2 loader = this.pendingLoader;
    String key = this.pendingKey;
    this.pendingLoader = null;
    this.pendingKey = "";
    if (loader != null) {
      loader.loadingChanged(key, false);
    }

  }

  /**
   * Starts the sample of voice `key`: an earlier request is dropped (its generation is stale) and
   * playback stops; SampleDownloader fetches the file and SampleCallback plays it through loader.
   */
  public void play(String key, String url, com.google.android.gms.internal.play_billing.n_2 callback) {
    generation++;
    cancelPending();
    loader.stop();
    if (executor.isShutdown()) {
      return;
    }
    pendingKey = key;
    pendingLoader = callback;
    callback.loadingChanged(key, true);
    executor.execute(new SampleDownloader(this, new File(cacheDir, key + ".wav"), url, generation, callback, key));
  }

  /**
   * Samples are stored under "voice_samples" in the app cache directory; the executor comes from
   * the caller.
   */
  public VoiceSampleManager(MainActivity activity, ExecutorService executor, ShowingSupplier preferences) {
    this.cacheDir = new File(activity.getApplicationContext().getCacheDir(), "voice_samples");
    this.executor = executor;
    this.preferences = preferences;
  }
}

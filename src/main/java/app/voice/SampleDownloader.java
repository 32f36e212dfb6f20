/*
 * Makes sure a voice sample file exists, downloading it only when it is missing, then posts a
 * SampleCallback that carries a result code to the manager's handler. A timeout, an HTTP 429 or a
 * busy error code gives RESULT_BUSY; any other failure gives RESULT_ERROR.
 */
package app.voice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public final class SampleDownloader implements Runnable {

  public final VoiceSampleManager manager;
  public final String url;
  public final File file;
  public final int generation;
  public final com.google.android.gms.internal.play_billing.n_2 callback;
  public final String key;

  @Override
  public void run() {
    // Stays READY when a usable file already exists, so no network call is made.
    int result = VoiceSampleManager.RESULT_READY;
    // Files of 44 bytes or less count as missing.
    if (!file.isFile() || file.length() <= 44L) {
      File cacheDir = manager.cacheDir;
      File temp = null;
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) new URL(this.url).openConnection();
        // Redirects are not followed, so a 3xx answer takes the error-code path below.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(30000);
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
          String errorCode = VoiceSampleManager.readErrorCode(conn.getErrorStream());
          // For example, a 503 whose body has code "VOICE_SAMPLE_BUSY" counts as busy, while a 404
          // with no body counts as an error.
          if (status != 429 && !"RATE_LIMITED".equals(errorCode) && !"VOICE_SAMPLE_BUSY".equals(errorCode)) {
            result = VoiceSampleManager.RESULT_ERROR;
          } else {
            result = VoiceSampleManager.RESULT_BUSY;
          }
        } else {
          String contentType = conn.getContentType();
          if ((contentType != null && !contentType.toLowerCase(Locale.ROOT).startsWith("audio/"))
              || (!cacheDir.isDirectory() && !cacheDir.mkdirs())) {
            result = VoiceSampleManager.RESULT_ERROR;
          } else {
            temp = File.createTempFile("sample", ".tmp", cacheDir);
            boolean tooLarge = false;
            try (InputStream input = conn.getInputStream();
                 OutputStream output = new FileOutputStream(temp)) {
              byte[] buffer = new byte[8192];
              long total = 0L;

              int read;
              while ((read = input.read(buffer)) >= 0) {
                total += (long) read;
                // The limit is 4,194,304 bytes; breaking out leaves a partial temp file, which is
                // rejected below and deleted in finally.
                if (total > VoiceSampleManager.MAX_SAMPLE_BYTES) {
                  tooLarge = true;
                  break;
                }

                output.write(buffer, 0, read);
              }
            }
            if (tooLarge || temp.length() <= 44L) {
              result = VoiceSampleManager.RESULT_ERROR;
            } else {
              try {
                Files.move(temp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
              } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
              }

              // The temp file now is the sample; keep it.
              temp = null;
            }
          }
        }
      } catch (SocketTimeoutException ignored) {
        // A timeout is reported the same way as a rate limit, not as an error.
        result = VoiceSampleManager.RESULT_BUSY;
      } catch (Exception ignored) {
        result = VoiceSampleManager.RESULT_ERROR;
      } finally {
        if (temp != null) {
          temp.delete();
        }
        if (conn != null) {
          conn.disconnect();
        }
      }
    }
    // Posted on every path, including when the file was already present, so the generation check
    // always runs on the handler's thread.
    manager.handler.post(new SampleCallback(manager, generation, result, callback, key, file));
  }

  public SampleDownloader(VoiceSampleManager manager, File file, String url, int generation, com.google.android.gms.internal.play_billing.n_2 callback, String key) {
    this.manager = manager;
    this.file = file;
    this.url = url;
    this.generation = generation;
    this.callback = callback;
    this.key = key;
  }
}

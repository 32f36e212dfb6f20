/*
 * Supplies round avatar bitmaps for voices: a downloaded portrait when one is cached, otherwise a
 * generated monogram, a coloured circle with the voice's first letter. bindPortrait shows whatever
 * loadBitmap can give at once and calls requestPortrait only when the portrait for that URL and
 * size is not cached yet. requestPortrait merges concurrent requests for one key in the pending
 * map, so only the first request submits a background task. downloadPortrait and
 * createCircularBitmap handle the file download and the round crop. The constructor decides which
 * role an instance has: the activity constructor fills the Object fields with loader state, and
 * the provider constructor fills them with the providers that get() reads.
 */
package app.voice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import app.call.DaemonThreadFactory;
import app.guard.SchedulerGuard;
import app.inject.InstanceFactory;
import app.provider.InstanceProvider;
import app.registry.SchedulerRegistry;
import app.scheduler.Scheduler;
import app.store.SchedulerStore;

import com.telteto.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class PortraitLoader implements InstanceFactory {
  // Loader state; the provider constructor fills the same slots with the providers used by get().
  public final Object mainHandler;
  public final Object executor;
  public final Object cache;
  public final Object pending;
  public final Object cacheDir;

  /**
   * The pending map holds, per cache key, the callbacks waiting for one download; cacheDir is a
   * "voice_portraits" folder inside the app cache directory.
   */
  public PortraitLoader(MainActivity activity) {
    mainHandler = new Handler(Looper.getMainLooper());
    executor = Executors.newFixedThreadPool(2, new DaemonThreadFactory(2));
    cache = new BitmapLruCache(6 * 1024);
    pending = new HashMap<>();
    cacheDir = new File(activity.getApplicationContext().getCacheDir(), "voice_portraits");
  }

  /**
   * Providers land in slots whose names don't match: executorProvider goes into cacheDir,
   * registryProvider into mainHandler, and so on. get() reads them back from these same slots, so
   * both mappings must change together.
   */
  public PortraitLoader(InstanceProvider executorProvider, InstanceProvider registryProvider,
      com.google.android.gms.internal.play_billing.n_2 workProvider, InstanceProvider storeProvider,
      InstanceProvider guardProvider) {
    cacheDir = executorProvider;
    mainHandler = registryProvider;
    executor = workProvider;
    cache = storeProvider;
    pending = guardProvider;
  }

  /**
   * The view's tag is set to the key before any image is set, so the view records which bitmap it
   * was last bound to. With a null url the key is a monogram key, for example "m:96:id:name", and
   * no fetch starts.
   */
  public void bindPortrait(ImageView image, VoiceInfo voice, String url, int sizePx) {
    String key;
    if (url != null) {
      key = portraitKey(sizePx, url);
    } else {
      key = monogramKey(voice, sizePx);
    }
    image.setTag(key);
    image.setImageBitmap(loadBitmap(voice, url, sizePx));
    if (url != null && ((BitmapLruCache) cache).get(key) == null) {
      requestPortrait(url, sizePx, new ImageViewTarget(key, image));
    }
  }

  /**
   * Never starts a download: returns the cached portrait for this URL and size, else a monogram,
   * which is itself cached after the first call.
   */
  public Bitmap loadBitmap(VoiceInfo voice, String url, int sizePx) {
    if (url != null) {
      String key = portraitKey(sizePx, url);
      Bitmap cached = (Bitmap) ((BitmapLruCache) cache).get(key);
      if (cached != null) return cached;
    }
    return monogram(voice, sizePx);
  }

  private Bitmap monogram(VoiceInfo voice, int sizePx) {
    BitmapLruCache bitmaps = (BitmapLruCache) cache;
    String key = monogramKey(voice, sizePx);
    Bitmap cached = (Bitmap) bitmaps.get(key);
    if (cached != null) return cached;

    // id must be non-null because its hashCode picks the palette; name may be null.
    String id = voice.id;
    String name = voice.name;
    Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    // floorMod keeps the index in 0..5 even for a negative hash, for example floorMod(-7, 6) = 5,
    // so ColorPalettes.palettes needs at least six entries with two colours each.
    int[] palette = ColorPalettes.palettes[Math.floorMod(id.hashCode(), 6)];
    background.setColor(palette[0]);
    canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, background);

    Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    text.setColor(palette[1]);
    text.setTypeface(Typeface.DEFAULT_BOLD);
    text.setTextSize(sizePx * 0.44f);
    text.setTextAlign(Paint.Align.CENTER);
    String letter = monogramLetter(name);
    Rect bounds = new Rect();
    text.getTextBounds(letter, 0, letter.length(), bounds);
    // Bounds are relative to the baseline, with top negative, so subtracting their midpoint
    // centres the glyph: size 100, top -30, bottom 0 gives y = 50 + 15 = 65.
    float y = sizePx / 2f - ((bounds.top + bounds.bottom) / 2f);
    canvas.drawText(letter, sizePx / 2f, y, text);
    bitmaps.put(key, bitmap);
    return bitmap;
  }

  // First letter or digit of the trimmed name, upper-cased; "?" if there is none.
  private static String monogramLetter(String name) {
    String trimmed = name == null ? "" : name.trim();
    int index = 0;
    // Steps by code point so surrogate pairs stay whole, and skips spaces and punctuation: "
    // -ann" yields "A".
    while (index < trimmed.length()) {
      int codePoint = trimmed.codePointAt(index);
      if (Character.isLetterOrDigit(codePoint)) {
        return new String(Character.toChars(Character.toUpperCase(codePoint)));
      }
      index += Character.charCount(codePoint);
    }
    return "?";
  }

  /**
   * A null url or a non-positive size gets null at once, and a cache hit is delivered straight
   * away on the caller's thread. The pending HashMap has no locking, so every call that reads or
   * changes it must run on one thread.
   */
  public void requestPortrait(String url, int sizePx, Consumer<Bitmap> callback) {
    HashMap<String, List<Consumer<Bitmap>>> pendingByKey = (HashMap<String, List<Consumer<Bitmap>>>) pending;
    if (url == null || sizePx <= 0) {
      callback.accept(null);
      return;
    }
    String key = portraitKey(sizePx, url);
    Bitmap cached = (Bitmap) ((BitmapLruCache) cache).get(key);
    if (cached != null) {
      callback.accept(cached);
      return;
    }
    List<Consumer<Bitmap>> waiting = pendingByKey.get(key);
    // A download for this key is already running, so this callback only joins its waiting list.
    if (waiting != null) {
      waiting.add(callback);
      return;
    }
    waiting = new ArrayList<>();
    waiting.add(callback);
    pendingByKey.put(key, waiting);
    // If execute rejects the task, for example after shutdown, the entry is removed so a later
    // request can try again, and the single waiting callback gets null.
    try {
      ((ExecutorService) executor).execute(new ImageTask(this, url, sizePx, key, 0));
    } catch (RuntimeException ignored) {
      pendingByKey.remove(key);
      callback.accept(null);
    }
  }

  public void downloadPortrait(File portraitFile, String url) throws IOException {
    File root = (File) cacheDir;
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so a 3xx answer is not 200 and fails. A missing content type is
    // accepted; any other type must start with "image/".
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(4_000);
    connection.setReadTimeout(10_000);
    try {
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) throw new IOException("Portrait unavailable");
      String contentType = connection.getContentType();
      if (contentType != null && !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) {
        throw new IOException("Not an image");
      }
      if (!root.isDirectory() && !root.mkdirs()) {
        throw new IOException("No cache directory");
      }
      // The temp file sits in the target's own folder, so the move stays on one file system and
      // readers of portraitFile never see a partly written file.
      File temp = File.createTempFile("portrait", ".tmp", root);
      try (InputStream input = connection.getInputStream();
           OutputStream output = new FileOutputStream(temp)) {
        byte[] buffer = new byte[8 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
          total += read;
          // The limit is 2,097,152 bytes, checked before each write; the throw lands in the catch
          // below, which deletes the temp file.
          if (total > 2 * 1024 * 1024) throw new IOException("Portrait too large");
          output.write(buffer, 0, read);
        }
      } catch (IOException e) {
        temp.delete();
        throw e;
      }
      try {
        Files.move(temp.toPath(), portraitFile.toPath(),
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException ignored) {
        // Fallback for file systems that cannot rename atomically; the existing file is still
        // replaced.
        Files.move(temp.toPath(), portraitFile.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Returns null when the file is missing, its size can't be read, or decoding fails.
   */
  public static Bitmap createCircularBitmap(File file, int sizePx) {
    if (!file.isFile()) return null;
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
    BitmapFactory.Options decode = new BitmapFactory.Options();
    int shortest = Math.min(bounds.outWidth, bounds.outHeight);
    int sample = 1;
    // Picks the largest power of two that keeps the short side at least sizePx: short side 1000
    // and size 96 give 500, 250 and 125, then 62 falls below 96, so the sample is 8.
    if (shortest > 0 && sizePx > 0) {
      while (shortest / (sample * 2) >= sizePx) sample *= 2;
    }
    decode.inSampleSize = sample;
    Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
    if (source == null) return null;
    Bitmap output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    // Taking the larger ratio makes the image cover the whole square, a centre crop: a 125x200
    // source at size 96 scales by 0.768 to 96x153.6 and shifts up by 28.8.
    float scale = Math.max(sizePx / (float) source.getWidth(), sizePx / (float) source.getHeight());
    Matrix matrix = new Matrix();
    matrix.setScale(scale, scale);
    matrix.postTranslate(
      (sizePx - source.getWidth() * scale) / 2f,
      (sizePx - source.getHeight() * scale) / 2f
    );
    BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    shader.setLocalMatrix(matrix);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint.setShader(shader);
    canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint);
    // The source is recycled only after drawing, since output keeps its own pixels.
    source.recycle();
    return output;
  }

  /**
   * The size is part of the key, so one URL cached at two sizes gives two entries; the "p:" and
   * "m:" prefixes keep portraits apart from monograms.
   */
  public static String portraitKey(int sizePx, String url) {
    return "p:" + sizePx + ":" + url;
  }

  public static String monogramKey(VoiceInfo voice, int sizePx) {
    return "m:" + sizePx + ":" + voice.id + ":" + voice.name;
  }

  @Override
  public Object get() {
    // Each call builds a new Scheduler from the providers' current values.
    Executor taskExecutor = (Executor) ((InstanceProvider) cacheDir).get();
    SchedulerRegistry registry = (SchedulerRegistry) ((InstanceProvider) mainHandler).get();
    com.google.android.gms.internal.play_billing.n_2 work =
      (com.google.android.gms.internal.play_billing.n_2) ((com.google.android.gms.internal.play_billing.n_2) executor).get();
    SchedulerStore store = (SchedulerStore) ((InstanceProvider) cache).get();
    SchedulerGuard guard = (SchedulerGuard) ((InstanceProvider) pending).get();
    return new Scheduler(taskExecutor, registry, work, store, guard);
  }
}

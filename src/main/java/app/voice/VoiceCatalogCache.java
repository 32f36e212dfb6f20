/*
 * Keeps voice catalogs per normalized language in two layers: shared in-memory maps, and one JSON
 * file per language in the app's files directory holding baseUrl, savedAtMs and the raw response.
 * readCached tries memory, then the file, and fills memory on a hit. fetchVoices asks backends in
 * order and, on a parsed catalog, updates memory and then the file. load prefers the cache and
 * falls back to the network. File reads and writes share cacheLock.
 */
package app.voice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.callflow.state.Languages;

import app.billing.BillingApi;

import org.json.JSONObject;

public abstract class VoiceCatalogCache {

  /**
   * Guards only file access in readCached and saveCache; the two maps are not held under it.
   */
  public static final Object cacheLock = new Object();
  public static final ConcurrentHashMap<String, VoiceCatalog> memoryCache = new ConcurrentHashMap<>();
  /**
   * From disk this is the stored savedAtMs, or 0 when absent; from a fetch it is the fetch time.
   */
  public static final ConcurrentHashMap<String, Long> cacheTimes = new ConcurrentHashMap<>();

  public static File cacheFile(Context context, String language) {
    return new File(context.getApplicationContext().getFilesDir(),
        "telteto_voice_catalog_" + language + ".json");
  }

  public static VoiceCatalog readCached(Context context, String language) {
    if (context == null || !Languages.isSupported(language)) return null;
    String lang = Languages.normalizeLanguage(language);
    VoiceCatalog mem = memoryCache.get(lang);
    if (mem != null) return mem;

    JSONObject disk;
    synchronized (cacheLock) {
      File file = cacheFile(context, lang);
      // Files over 512 KiB are treated as absent.
      if (!file.isFile() || file.length() > 524288L) return null;
      try {
        String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        disk = raw.isEmpty() ? null : new JSONObject(raw);
      } catch (Exception e) {
        disk = null;
      }
    }
    if (disk == null) return null;

    String baseUrl = disk.isNull("baseUrl") ? "" : disk.optString("baseUrl", "");
    List<String> urls = (List<String>) BillingApi.getBackendUrls();
    // A stored backend no longer in the current list is replaced by the first current one, or left
    // empty when the list is empty.
    if (!urls.contains(baseUrl)) {
      baseUrl = urls.isEmpty() ? "" : urls.get(0);
    }
    VoiceCatalog catalog = VoiceCatalog.parse(lang, baseUrl, disk.optJSONObject("response"));
    if (catalog != null) {
      // putIfAbsent keeps a catalog that fetchVoices stored concurrently, though this call still
      // returns the catalog it parsed from disk.
      memoryCache.putIfAbsent(lang, catalog);
      cacheTimes.putIfAbsent(lang, disk.optLong("savedAtMs", 0L));
    }
    return catalog;
  }

  /** The cached catalog, or a fresh one from the backend when nothing is cached. */
  public static VoiceCatalog load(Context context, String language) {
    VoiceCatalog cached = readCached(context, language);
    return cached != null ? cached : fetchVoices(context, language);
  }

  // Only a connection failure moves on to the next backend; any other outcome ends the lookup.
  public static VoiceCatalog fetchVoices(Context context, String language) {
    if (context == null || !Languages.isSupported(language)) return null;
    String lang = Languages.normalizeLanguage(language);

    for (String baseUrl : (List<String>) BillingApi.getBackendUrls()) {
      HttpURLConnection conn = null;
      try {
        URL url = new URL(baseUrl + "/api/voices?lang=" + lang);
        conn = (HttpURLConnection) url.openConnection();
        // With redirects off, a 3xx reply is a non-200 code and ends the lookup with null.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("GET");
        // A connect timeout raises SocketTimeoutException, not ConnectException, so it ends the
        // lookup rather than trying the next backend.
        conn.setConnectTimeout(4_000);
        conn.setReadTimeout(8_000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
          conn.disconnect();
          return null;
        }
        String raw = readStream(conn.getInputStream());
        JSONObject response = (raw == null || raw.isEmpty()) ? null : new JSONObject(raw);
        VoiceCatalog catalog = VoiceCatalog.parse(lang, baseUrl, response);
        // A response that does not parse into a catalog leaves every cache untouched.
        if (catalog != null) {
          memoryCache.put(lang, catalog);
          cacheTimes.put(lang, System.currentTimeMillis());
          saveCache(context, lang, baseUrl, response);
        }
        conn.disconnect();
        return catalog;
      } catch (ConnectException ignored) {
        if (conn != null) conn.disconnect();
      } catch (Exception ignored) {
        if (conn != null) conn.disconnect();
        return null;
      }
    }
    // Reached only when the list is empty or every backend refused the connection.
    return null;
  }

  public static String readStream(InputStream in) throws IOException {
    if (in == null) return null;
    // The caller's stream is closed here too.
    try (InputStream input = in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();) {
      byte[] buffer = new byte[4096];
      int read;
      int total = 0;
      while ((read = input.read(buffer)) >= 0) {
        total += read;
        // Example: 64 full buffers total exactly 262,144 bytes and pass; a 65th brings 266,240 and
        // throws, which fetchVoices turns into null.
        if (total > 256 * 1024) throw new IOException("Voice list too large");
        out.write(buffer, 0, read);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
    }
  }

  public static void saveCache(Context context, String language, String baseUrl, JSONObject response) {
    try {
      JSONObject row = new JSONObject()
          .put("baseUrl", baseUrl)
          .put("savedAtMs", System.currentTimeMillis())
          .put("response", response);
      byte[] bytes = row.toString().getBytes(StandardCharsets.UTF_8);
      synchronized (cacheLock) {
        Path target = cacheFile(context, language).toPath();
        // Writing to a sibling temp file leaves the old cache intact if the write fails.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, bytes);
        try {
          Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
          // Used where the file system cannot move atomically; the replace still happens, without
          // the atomic guarantee.
          Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch (Exception ignored) {
    }
  }
}

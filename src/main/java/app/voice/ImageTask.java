/*
 * Runs one of two jobs chosen by kind, reading the four shared fields under different types for
 * each. For kind 0 it finds or downloads a portrait file in the loader's cache directory, turns it
 * into a circular bitmap, and posts the result with its key to the loader's main handler. For any
 * other kind it queues an ActionCallback on the task's executor and checks connectivity. When
 * online it dispatches the event now; otherwise it queues a RetryTask. The done runnable runs last
 * on every path.
 */
package app.voice;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Objects;

import app.callflow.state.ActionCallback;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;

import scheduling.RetryTask;
import transport.TransportEvent;
import dispatch.Dispatcher;
import dispatch.DispatchCallback;
import executor.ExecutorHandle;
import executor.ExecutorFailure;

/**
 * kind 0 loads a portrait into the cache directory; every other kind runs the upload branch.
 */
public final class ImageTask implements Runnable {
  /**
   * kind decides how run casts owner, arg, index and extra, so a kind paired with the wrong owner
   * type fails with ClassCastException.
   */
  public final int kind;
  public final Object owner;
  public final Object arg;
  public final int index;
  public final Object extra;

  public ImageTask(Object owner, Object arg, int index, Object extra, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.arg = arg;
    this.index = index;
    this.extra = extra;
  }

  @Override
  public final void run() {
    switch(kind) {
    case 0:
      {
      final PortraitLoader loader = (PortraitLoader) owner;
      String url = (String) arg;
      int keyBase = index;
      final String key = (String) extra;
      // Cache file name: hex of the first 20 SHA-256 bytes of the URL, or its hash code if hashing fails
      String fileName;
      try {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(41);
        // Each of the 20 bytes becomes two lowercase hex digits, giving 40 characters before the
        // suffix; masking with 0xff turns a byte of -1 into ff rather than a sign-extended value.
        for (int i = 0; i < 20; i++) {
          builder.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
        }
        fileName = builder.append(".img").toString();
      } catch (Exception e) {
        // Example: a URL whose hash code is -1 maps to ffffffff.img.
        fileName = Integer.toHexString(url.hashCode()) + ".img";
      }
      File dest = new File((File)loader.cacheDir, fileName);
      Bitmap bitmap = null;
      try {
        // An existing but zero-length file counts as missing and is downloaded again.
        if (!dest.isFile() || dest.length() == 0L)
          loader.downloadPortrait(dest, url);
        bitmap = PortraitLoader.createCircularBitmap(dest, keyBase);
        // Removing a file that could not be decoded makes the next request for the same URL
        // download it afresh.
        if (bitmap == null)
          dest.delete();
      } catch (Exception ignored) {}
      // Any exception above leaves this null, so a failed load is still posted, with a null
      // bitmap.
      final Bitmap result = bitmap;
      ((Handler)loader.mainHandler).post(new DispatchRunnable(loader, result, key, 0));
      }
      return;
    default:
      Uploader task = (Uploader) owner;
      TransportEvent event = (TransportEvent) arg;
      int n = index;
      Runnable done = (Runnable) extra;
        try
        {
            final ExecutorHandle executor = task.executor;
            DispatchCallback callback = task.callback;
            // A null callback throws NullPointerException, which is not caught here, though done
            // still runs.
            Objects.requireNonNull(callback);
            ActionCallback launch = new ActionCallback(6, callback);
            ((Dispatcher) executor).execute(launch);
            
            ConnectivityManager cm =
                    (ConnectivityManager) task.context.
                            getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network this returns null, which counts as offline.
            NetworkInfo info = cm.getActiveNetworkInfo();
            boolean online = (info != null && info.isConnected());
            if (online)
            {
                task.dispatch(event, n);
            }
            else
            {
                // Offline, the event and n go to a RetryTask on the same executor instead of being
                // dispatched now.
                RetryTask retry = new RetryTask(task, event, n);
                ((Dispatcher) executor).execute(retry);
            }
        }
        catch (ExecutorFailure e)
        {
            // Reached when execute or dispatch throws ExecutorFailure; the listener gets the
            // event, n plus one and false.
            task.listener.i(event, (n+1), false);
        }
        finally
        {
            // Being in finally, done runs once per run even when an unchecked exception escapes.
            done.run();
        }
    }
  }
}

/*
 * Tagged holder whose kind, set at construction, decides what target holds: a map, a set, a
 * credential File, a list of j_2 parsed from JSON, a BillingManager driven by the connection
 * callbacks a and b, or another TaskHolder. get() returns target unchanged, except for kind 13,
 * which builds a new n_2 from a Context held one TaskHolder deeper. Static helpers canonicalize
 * https URLs, read whole files, and check that a wss URL matches an https URL's host and port.
 * Every cast assumes the caller paired kind with the right target type.
 */
package app.core;

import android.content.Context;

import com.google.android.gms.internal.play_billing.n_2;

import e0.ActivityCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import m.a_2;
import m.d_2;
import m.h_2;
import m.j_2;

import app.billing.BillingManager;
import app.billing.QueryListener;

import org.json.JSONArray;
import org.json.JSONObject;

import app.provider.InstanceProvider;

public final class TaskHolder implements InstanceProvider, d_2 {

    // Variant tag set by the constructor; decides what target holds and what get() returns
    public final int kind;

    public Object target;

    public TaskHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Connection result: clears connecting, sets connected only when code a is 0, and starts the
     * product and purchase queries only if the manager is not closed.
     */
    @Override
    public void a(h_2 result) {
        ((BillingManager) target).connecting = false;
        ((BillingManager) target).connected = result.a == 0;
        if (((BillingManager) target).connected && !((BillingManager) target).closed) {
            ((BillingManager) target).queryProductDetails();
            ((BillingManager) target).queryPurchases(false);
        }
    }

    /**
     * Disconnect callback only clears connecting; connected keeps its last value.
     */
    @Override
    public void b() {
        ((BillingManager) target).connecting = false;
    }

    /**
     * Synchronized on this holder, so concurrent calls on the same instance do not interleave the
     * exists check and the delete.
     */
    public synchronized void deleteFile() {
        File f = (File) target;
        if (f.exists()) {
            f.delete();
        }
    }


    @Override
    public Object get() {
        switch (kind) {
            case 13: {

                // Requires target to be another TaskHolder whose target is a Context.
                Context context = (Context) ((TaskHolder) TaskHolder.this.target).target;
                ActivityCallback callback = new ActivityCallback();
                b0.ResultHolder resultHolder = new b0.ResultHolder();
                // A new n_2 is built on every call; nothing is cached.
                return new n_2(context, callback, resultHolder, 9);
            }
        }
        return target;
    }

    public TaskHolder(Context context) {
        this.kind = 17;
        // Kind 17: the file sits in the app's private files directory and is only described here,
        // not created.
        this.target = new File(context.getFilesDir(), "telteto_device_credential.json");
    }

    public TaskHolder(a_2 source, QueryListener listener) {
        this.kind = 11;
        this.target = listener;
    }

    public TaskHolder(JSONArray array) {
        this.kind = 8;
        ArrayList<j_2> list = new ArrayList<>();
        // A null array yields an empty list, and entries that are not JSON objects are skipped;
        // for example, [{"a":1}, 5, null] gives one element.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    list.add(new j_2(object));
                }
            }
        }
        this.target = list;
    }

    public TaskHolder(int kind) {
        this.kind = kind;
        // Kind 2 leaves target null, kind 1 gets an unsynchronized HashMap, kind 4 a synchronized
        // BasicMap, and every other kind a CopyOnWriteArraySet.
        switch (kind) {
            case 1:
                this.target = new HashMap();
                break;
            case 2:
                break;
            case 4:
                this.target = Collections.synchronizedMap(new e.BasicMap());
                break;
            default:
                this.target = new CopyOnWriteArraySet();
                break;
        }
    }

    public static boolean isNullOrBlank(String s) {
        // Whitespace-only strings count as blank because of trim().
        return s == null || s.trim().isEmpty();
    }

    public static String normalizeUrl(String str) {
        if (isNullOrBlank(str)) {
            return null;
        }

        try {
            URI uri = URI.create(str.trim());

            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
            String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";

            // getHost() is null for relative URIs or hosts it cannot parse; those, and any URI
            // carrying user info, give null.
            if (host.isEmpty() || !isNullOrBlank(uri.getRawUserInfo())) {
                return null;
            }

            // Only https is accepted
            if (!"https".equals(scheme)) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(scheme).append("://").append(host);
            if (uri.getPort() > 0) {
                sb.append(':').append(uri.getPort());
            }

            String rawPath = uri.getRawPath();
            if (rawPath != null && !rawPath.isEmpty()) {
                String p = rawPath;
                while (p.endsWith("/")) {
                    p = p.substring(0, p.length() - 1);
                }
                if (!p.isEmpty()) {
                    sb.append(p);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        // Both streams are closed by try-with-resources; an IOException, such as a missing file,
        // propagates to the caller.
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[4096];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            return bos.toByteArray();
        }
    }

    public static boolean isSameOrigin(String httpsUrl, String wssUrl) {
        if (isNullOrBlank(httpsUrl) || isNullOrBlank(wssUrl)) {
            return false;
        }
        try {
            URI httpsUri = URI.create(httpsUrl.trim());
            URI wssUri = URI.create(wssUrl.trim());

            String hScheme = httpsUri.getScheme() != null ? httpsUri.getScheme().toLowerCase(Locale.ROOT) : "";
            String wScheme = wssUri.getScheme() != null ? wssUri.getScheme().toLowerCase(Locale.ROOT) : "";

            String hHost = httpsUri.getHost() != null ? httpsUri.getHost().toLowerCase(Locale.ROOT) : "";
            String wHost = wssUri.getHost() != null ? wssUri.getHost().toLowerCase(Locale.ROOT) : "";

            if (hHost.isEmpty() || wHost.isEmpty() || !isNullOrBlank(wssUri.getRawUserInfo())) {
                return false;
            }

            if (!"wss".equals(wScheme)) return false;
            if (!hHost.equals(wHost)) return false;

            // Missing ports fall back to the scheme's default
            int hPort = httpsUri.getPort() > 0 ? httpsUri.getPort() : ("https".equals(hScheme) ? 443 : 80);
            int wPort = wssUri.getPort() > 0 ? wssUri.getPort() : ("wss".equals(wScheme) ? 443 : 80);

            return hPort == wPort;
        } catch (Exception e) {
            // Parse failures give false rather than an exception.
            return false;
        }
    }
}

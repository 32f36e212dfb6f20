// Stand-in for the app's backend (https://backend.example and https://api.example): a small
// working server on this machine, HTTPS on port 443 (Jetty), that stores what it is sent and
// computes its answers from that state. The hosts file the build writes points the fixed hosts
// here, and its self-signed certificate is trusted through javax.net.ssl.trustStore.
package stub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONObject;

public final class Backend {
    /** One request as the routes see it. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Fields query;
        public final String user;
        public final String bearer;
        public final byte[] body;
        public final HttpFields headers;

        Call(String method, String path, Fields query, String user, String bearer, byte[] body, HttpFields headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.user = user;
            this.bearer = bearer;
            this.body = body;
            this.headers = headers;
        }

        public JSONObject json() {
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return new JSONObject();
            }
        }
    }

    /** An answer: status, content type and bytes. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, JSONObject body) {
            return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body);
        }

        public static Reply error(int status, String code) {
            return json(status, obj("ok", false, "code", code));
        }

        public static Reply redirect(String url) {
            Reply reply = new Reply(302, "text/plain; charset=utf-8", new byte[0]);
            reply.location = url;
            return reply;
        }
    }

    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    private static Backend running;

    /** Every request seen, "METHOD /path", in order; tests read it. */
    public final List<String> requests = new ArrayList<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private Server server;

    /** Starts the stand-in once per JVM and returns it. */
    public static synchronized Backend start() {
        if (running == null) {
            Backend backend = new Backend();
            backend.listen();
            running = backend;
        }
        return running;
    }

    public final Accounts accounts;
    public final Auth auth;
    public final CallRecords calls;
    public final Sync sync;
    public final Voices voices;
    public final Reports reports;
    public final Realtime realtime;

    private Backend() {
        accounts = new Accounts(this);
        auth = new Auth(this);
        calls = new CallRecords(this);
        sync = new Sync(this);
        voices = new Voices(this);
        reports = new Reports(this);
        realtime = new Realtime(this);
    }

    /** Adds a route; a path ending in "/" matches every path below it. */
    public synchronized void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    private synchronized Route find(String method, String path) {
        Route exact = routes.get(method + " " + path);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            String key = entry.getKey();
            if (key.endsWith("/") && (method + " " + path).startsWith(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public String newToken(String prefix) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void listen() {
        try {
            server = new Server();
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(System.getProperty("stub.keystore"));
            ssl.setKeyStorePassword("changeit");
            ssl.setKeyStoreType("PKCS12");
            HttpConfiguration config = new HttpConfiguration();
            SecureRequestCustomizer secure = new SecureRequestCustomizer();
            secure.setSniHostCheck(false);
            config.addCustomizer(secure);
            ServerConnector connector = new ServerConnector(server, ssl, new HttpConnectionFactory(config));
            connector.setHost(System.getProperty("stub.ip", "127.0.0.1"));
            connector.setPort(443);
            server.addConnector(connector);
            WebSocketUpgradeHandler sockets = WebSocketUpgradeHandler.from(server, container ->
                    container.addMapping("/realtime", (request, response, callback) -> {
                        Realtime.Model model = realtime.open(Request.extractQueryParameters(request).getValue("ticket"));
                        if (model == null) {
                            Response.writeError(request, response, callback, 403);
                        }
                        return model;
                    }));
            sockets.setHandler(new Handler.Abstract() {
                @Override
                public boolean handle(Request request, Response response, Callback callback) throws Exception {
                    serve(request, response, callback);
                    return true;
                }
            });
            server.setHandler(sockets);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    private void serve(Request request, Response response, Callback callback) throws Exception {
        String path = Request.getPathInContext(request);
        String auth = request.getHeaders().get(HttpHeader.AUTHORIZATION);
        String user = request.getHeaders().get("X-Telteto-User");
        ByteBuffer buffer = Content.Source.asByteBuffer(request);
        byte[] body = new byte[buffer.remaining()];
        buffer.get(body);
        Call call = new Call(request.getMethod(), path, Request.extractQueryParameters(request),
                user == null ? "" : user.trim(),
                auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "", body, request.getHeaders());
        synchronized (this) {
            requests.add(call.method + " " + path);
        }
        Route route = find(call.method, path);
        Reply reply;
        try {
            reply = route == null ? Reply.error(404, "NOT_FOUND") : route.handle(call);
        } catch (Exception e) {
            reply = Reply.error(500, "SERVER_ERROR");
        }
        response.setStatus(reply.status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, reply.type);
        if (reply.location != null) {
            response.getHeaders().put(HttpHeader.LOCATION, reply.location);
        }
        response.write(true, ByteBuffer.wrap(reply.body), callback);
    }

    /** Builds a JSON object from key/value pairs. */
    public static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}

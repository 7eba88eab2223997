// Stand-in for the URL reputation web service that UrlChecker posts to, on loopback only. It checks
// the request's auth digest and answers each URL from a list the caller gives, one
// "host,result,riskscore[,catid:confidence...]" a line; unknown hosts get the default result 5.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

public final class UrlCheckSvc {

    /** The digest secret shared with the client */
    private static final String SECRET = "YOUR_DIGEST_SECRET";

    private final HttpServer server;
    private final String[] hosts;

    private UrlCheckSvc(int port, String[] hosts) throws IOException {
        this.hosts = hosts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ptc/lookupurl", this::handle);
        server.start();
    }

    /** Serve on 127.0.0.1:port (the engine's default setting uses 18444) */
    public static UrlCheckSvc start(int port, String... hosts) throws IOException {
        return new UrlCheckSvc(port, hosts);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject request = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject auth = request.getAsJsonObject("auth");
        byte[] nonce = Base64.getMimeDecoder().decode(auth.get("nonce").getAsString());
        if (!digest(nonce, auth.get("ts").getAsString()).equals(auth.get("digest").getAsString())) {
            ex.sendResponseHeaders(403, -1);
            ex.close();
            return;
        }
        JsonArray urls = new JsonArray();
        request.getAsJsonArray("urls").forEach(u -> urls.add(answer(u.getAsJsonObject().get("url").getAsString())));
        JsonObject response = new JsonObject();
        response.add("auth", ownAuth());
        response.add("ver", request.get("ver"));
        response.add("urls", urls);
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The line of the URL's host (the URL up to its first '/'), or the default answer */
    private JsonObject answer(String url) {
        String host = url.split("/")[0];
        JsonObject result = new JsonObject();
        JsonArray categories = new JsonArray();
        result.addProperty("result", 5);
        result.addProperty("bcri", 100);
        for (String line : hosts) {
            String[] cols = line.split(",");
            if (cols[0].equals(host)) {
                result.addProperty("result", Integer.parseInt(cols[1]));
                result.addProperty("bcri", Integer.parseInt(cols[2]));
                for (int i = 3; i < cols.length; i++) {
                    JsonObject cat = new JsonObject();
                    cat.addProperty("catid", Integer.parseInt(cols[i].split(":")[0]));
                    cat.addProperty("conf", Integer.parseInt(cols[i].split(":")[1]));
                    categories.add(cat);
                }
            }
        }
        result.addProperty("a1cat", 0);
        result.add("categories", categories);
        return result;
    }

    private static JsonObject ownAuth() {
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String ts = format.format(new Date());
        JsonObject auth = new JsonObject();
        auth.addProperty("ts", ts);
        auth.addProperty("nonce", Base64.getEncoder().encodeToString(nonce));
        auth.addProperty("digest", digest(nonce, ts));
        return auth;
    }

    /** Base64 of the SHA-1 of nonce + timestamp + secret */
    private static String digest(byte[] nonce, String ts) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(ts.getBytes(StandardCharsets.ISO_8859_1));
            sha1.update(SECRET.getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(sha1.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

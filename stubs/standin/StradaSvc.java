// Stand-in for the engine's web services, on loopback only: the Strada licence service (CheckLicense
// always refuses the keycode as invalid), its cloud scan (LookupApps, ScanApps) and the definitions
// source, both answered from a data file the caller gives, one "md5,name,category" a line.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StradaSvc {

    private final HttpServer server;
    private final File data;

    private StradaSvc(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serve on 127.0.0.1:port (the engine's default settings use 18443) */
    public static StradaSvc start(int port, File data) throws IOException {
        return new StradaSvc(port, data);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        try (InputStream is = ex.getRequestBody()) {
            body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String[]> known = read();
        String answer;
        if (path.endsWith("/StradaSvc/CheckLicense")) {
            answer = "{\"Result\":{\"status\":1,\"message\":\"Invalid keycode\"}}";
        } else if (path.endsWith("/StradaSvc/2.0/LookupApps") || path.endsWith("/StradaSvc/2.0/ScanApps")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            List<String> md5s = new ArrayList<>();
            if (request.has("md5s")) {
                request.getAsJsonArray("md5s").forEach(e -> md5s.add(e.getAsString()));
            } else {
                request.getAsJsonArray("apps").forEach(e -> md5s.add(e.getAsJsonObject().get("md5").getAsString()));
            }
            List<Map<String, Object>> details = new ArrayList<>();
            List<String> unknown = new ArrayList<>();
            for (String md5 : md5s) {
                String[] def = known.get(md5.toLowerCase());
                if (def == null) {
                    unknown.add(md5);
                } else {
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("md5", md5);
                    d.put("malwareName", def[0]);
                    d.put("malwareType", Integer.parseInt(def[1]));
                    details.add(d);
                }
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("appDetails", details);
            response.put("unknownMd5s", unknown);
            answer = new Gson().toJson(response);
        } else if (path.equals("/definitions")) {
            StringBuilder sb = new StringBuilder();
            known.forEach((md5, def) -> sb.append(md5).append(',').append(def[0]).append(',').append(def[1]).append('\n'));
            answer = (sb.toString().hashCode() & Integer.MAX_VALUE) + "\n" + sb;
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The data file's definitions by MD5: name and category; the version served is a hash of their content */
    private Map<String, String[]> read() throws IOException {
        Map<String, String[]> known = new LinkedHashMap<>();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] cols = line.trim().split(",");
            if (cols.length == 3) {
                known.put(cols[0].trim().toLowerCase(), new String[] { cols[1].trim(), cols[2].trim() });
            }
        }
        return known;
    }
}

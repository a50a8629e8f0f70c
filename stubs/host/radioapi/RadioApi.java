// Stand-in for the radio API server that ActivityMain2 calls, which can't be had here (see README).
package radioapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1:443 with the build's key (javax.net.ssl.keyStore); stubs/hosts points
 * radio-api.example here. Its settings are system properties, read on each request:
 * radioapi.minversioncode (boot.php gives it as allowedminversioncode; unset, no such field),
 * radioapi.stations (the station ids it streams, comma separated, default 2) and
 * radioapi.streamseconds (how long a stream lasts, default 60).
 */
public final class RadioApi {
    /** Each request's path and query, in order: the server's access log. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final int BYTES_PER_SECOND = 8000;
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/chillfm/api/v1/boot.php", exchange -> {
            log(exchange);
            JSONObject features = new JSONObject();
            put(features, "allowedminversioncode", System.getProperty("radioapi.minversioncode"));
            JSONObject data = new JSONObject();
            put(data, "features", features);
            JSONObject boot = new JSONObject();
            put(boot, "data", data);
            answer(exchange, 200, boot.toString());
        });
        server.createContext("/chillfm/api/v1/streams_r.php", exchange -> {
            log(exchange);
            Map<String, String> query = query(exchange);
            String id = query.get("id_radio");
            JSONObject stream = new JSONObject();
            if ("getStream".equals(query.get("action")) && isStation(id)) {
                put(stream, "stream_url", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/chillfm/stream/" + id);
                put(stream, "stream_err", "");
            } else {
                put(stream, "stream_err", "No stream for station " + id);
            }
            answer(exchange, 200, stream.toString());
        });
        server.createContext("/chillfm/stream/", RadioApi::stream);
        server.start();
    }

    /** Sends a tone as 8-bit PCM in quarter-second chunks, paced as a live radio sends it. */
    private static void stream(HttpExchange exchange) throws IOException {
        log(exchange);
        if (!isStation(exchange.getRequestURI().getPath().substring("/chillfm/stream/".length()))) {
            answer(exchange, 404, "No such station");
            return;
        }
        int seconds = Integer.getInteger("radioapi.streamseconds", 60);
        exchange.getResponseHeaders().set("Content-Type", "audio/basic");
        exchange.sendResponseHeaders(200, 0);
        byte[] chunk = new byte[BYTES_PER_SECOND / 4];
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / BYTES_PER_SECOND));
        }
        try (OutputStream body = exchange.getResponseBody()) {
            for (int sent = 0; sent < seconds * 4; sent++) {
                body.write(chunk);
                body.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean isStation(String id) {
        return Arrays.asList(System.getProperty("radioapi.stations", "2").split(",")).contains(id);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void log(HttpExchange exchange) {
        requests.add(exchange.getRequestURI().toString());
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.putOpt(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

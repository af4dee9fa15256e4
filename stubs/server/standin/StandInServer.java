/*
 * Stand-in, on loopback, for the outside servers that the site classes talk to and that no
 * registry serves: the video hosts' pages and media, the proxy /akwam/test.php, the extraction
 * endpoint /extract, Dailymotion's player metadata API and the OpenSubs server's hxfile endpoint.
 * It answers from the request and the files under the folder it is given. client() and
 * routeHttps() are the caller's network setup that point the code's fixed hosts at it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;

public class StandInServer {

    private static final Pattern STREAM = Pattern.compile("https?://[^\\s\"'<>]+?\\.(?:mp4|m3u8)(?![\\w.])[^\\s\"'<>]*");
    private static final Pattern RESOLUTION = Pattern.compile("(?<!\\d)(\\d{3,4})p?(?!\\d)");

    private final HttpServer server;
    private final Path folder;
    private final Map<String, Headers> seen = new ConcurrentHashMap<>();

    /** Serves folder on the loopback port given, or on a free one for 0. */
    public StandInServer(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The headers of the last request for path. */
    public Headers seen(String path) {
        return seen.get(path);
    }

    public void stop() {
        server.stop(0);
    }

    /** An OkHttp client that sends each request to this server, path and query kept. */
    public OkHttpClient client() {
        int port = server.getAddress().getPort();
        return new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build())
                .build())).build();
    }

    /** Opens every https URL of this JVM on this server, for Volley's own HurlStack. */
    public void routeHttps() {
        System.setProperty("standin.port", String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Unlike an https host, this answers over plain http on loopback. getFile()
                    // keeps only the path and query, and the host named in the URL is dropped.
                    return new URL("http", "127.0.0.1", Integer.getInteger("standin.port"), url.getFile()).openConnection();
                }
            });
        } catch (Error installedBefore) {
            // A factory is set once per JVM; the one set before reads the port above.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
        seen.put(path, exchange.getRequestHeaders());
        if (path.equals("/akwam/test.php")) {
            // The proxy answers the page that api names as that page's own server would.
            path = URI.create(query.substring(query.indexOf("api=") + 4)).getPath();
        }
        JsonObject json = new JsonObject();
        if (path.equals("/extract") && exchange.getRequestMethod().equals("POST")) {
            String content = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("content");
            Set<String> links = new LinkedHashSet<>();
            Matcher stream = STREAM.matcher(content == null ? "" : content);
            while (stream.find()) {
                links.add(stream.group());
            }
            JsonArray qualities = new JsonArray();
            JsonArray filtered = new JsonArray();
            for (String link : links) {
                Matcher resolution = RESOLUTION.matcher(link);
                qualities.add(resolution.find() ? resolution.group(1) + "p" : "Normal");
                filtered.add(link);
            }
            json.addProperty("status", links.isEmpty() ? "no_links" : "success");
            json.add("Quality", qualities);
            json.add("filtered_content", filtered);
        } else if (path.startsWith("/player/metadata/video/")) {
            String id = path.substring("/player/metadata/video/".length());
            JsonArray auto = new JsonArray();
            for (String file : named("dailymotion", id)) {
                JsonObject stream = new JsonObject();
                stream.addProperty("url", self + "/dailymotion/" + file);
                auto.add(stream);
            }
            if (auto.isEmpty()) {
                answer(exchange, 404, "no such video");
                return;
            }
            JsonObject qualities = new JsonObject();
            qualities.add("auto", auto);
            json.add("qualities", qualities);
        } else if (path.equals("/hxfile")) {
            List<String> found = named("hxfile", form(query).get("id"));
            if (found.isEmpty()) {
                answer(exchange, 404, "no such file");
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("url", self + "/hxfile/" + found.get(0));
            json.add("result", result);
        } else {
            Path file = folder.resolve(path.substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                answer(exchange, 404, "not found");
            } else {
                answer(exchange, 200, Files.readString(file));
            }
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        answer(exchange, 200, json.toString());
    }

    /** The names of the files in the folder's subfolder dir that are id with an extension, sorted. */
    private List<String> named(String dir, String id) throws IOException {
        try (Stream<Path> files = Files.list(folder.resolve(dir))) {
            return files.map(f -> f.getFileName().toString()).filter(f -> f.startsWith(id + ".")).sorted()
                    .collect(Collectors.toList());
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

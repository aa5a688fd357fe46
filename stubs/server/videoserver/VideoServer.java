// Stand-in for the video server that AppController calls at URL_SERVER: not the real service.
// It answers appid, categories, search and related from videos.json beside it, filtered and
// paged for real, and a small solid-colour PNG for each image URL of the data. The app reaches
// it through the JVM's HTTP proxy settings, so URL_SERVER stays as written.
package videoserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Each request is routed by its path: a path under /img/ gets a PNG coloured from the hash of its
 * last segment, and any other path is answered by that last segment as the endpoint, with params
 * decoded from the q query; an endpoint other than appid, categories, search or related gets a 404
 * with no body. The appid endpoint compares app_name with the data, and the other endpoints need a
 * matching id_app or answer result 0 with no entries. Search and related filter the videos by
 * id_category, where an absent one means all, then page the matches, by default page 0 with a
 * limit of 18.
 */
public final class VideoServer {

    private final HttpServer server;
    private final JsonObject data;

    private VideoServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    /**
     * Listens on 127.0.0.1 at the given port (0: any free one) and points this JVM's HTTP proxy
     * settings at it.
     */
    public static VideoServer start(int port) throws IOException {
        JsonObject data;
        try (Reader reader = new InputStreamReader(VideoServer.class.getResourceAsStream("videos.json"),
                StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        VideoServer videoServer = new VideoServer(httpServer, data);
        httpServer.createContext("/", videoServer::handle);
        httpServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(videoServer.port()));
        return videoServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        String type;
        if (path.startsWith("/img/")) {
            body = png(endpoint);
            type = "image/png";
        } else {
            JsonObject reply = answer(endpoint, params(exchange.getRequestURI().getRawQuery()));
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Decodes q, the URL-safe Base64 of "time&name=value&...". A name may repeat; the bare
     * leading time is ignored.
     */
    static Map<String, List<String>> params(String rawQuery) {
        Map<String, List<String>> params = new HashMap<>();
        if (rawQuery == null || !rawQuery.startsWith("q=")) {
            return params;
        }
        String query = new String(Base64.getUrlDecoder().decode(rawQuery.substring(2)), StandardCharsets.UTF_8);
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.computeIfAbsent(nameValue[0], k -> new ArrayList<>()).add(nameValue[1]);
            }
        }
        return params;
    }

    private JsonObject answer(String endpoint, Map<String, List<String>> params) {
        JsonObject reply = new JsonObject();
        if (endpoint.equals("appid")) {
            boolean known = data.get("app_name").getAsString().equals(first(params, "app_name", ""));
            reply.addProperty("result", known ? 1 : 0);
            reply.addProperty("id_app", known ? data.get("id_app").getAsInt() : 0);
            return reply;
        }
        boolean knownApp = first(params, "id_app", "").equals(data.get("id_app").getAsString());
        switch (endpoint) {
            case "categories":
                reply.addProperty("result", knownApp ? 1 : 0);
                reply.add("categories", knownApp ? data.get("categories") : new JsonArray());
                return reply;
            case "search":
            case "related":
                List<JsonObject> found = new ArrayList<>();
                if (knownApp) {
                    for (JsonElement element : data.getAsJsonArray("videos")) {
                        JsonObject video = element.getAsJsonObject();
                        if (inCategory(video, params) && (endpoint.equals("search")
                                ? hasKeyword(video, params) : sharesTag(video, params))) {
                            found.add(video);
                        }
                    }
                }
                return page(found, Integer.parseInt(first(params, "page", "0")),
                        Integer.parseInt(first(params, "limit", "18")));
            default:
                return null;
        }
    }

    private static String first(Map<String, List<String>> params, String name, String otherwise) {
        List<String> values = params.get(name);
        return values == null ? otherwise : values.get(0);
    }

    private static boolean inCategory(JsonObject video, Map<String, List<String>> params) {
        int category = Integer.parseInt(first(params, "id_category", "-1"));
        return category == -1 || video.get("id_category").getAsInt() == category;
    }

    private static boolean hasKeyword(JsonObject video, Map<String, List<String>> params) {
        String keyword = first(params, "keyword", "").toLowerCase(Locale.ROOT);
        return video.get("title").getAsString().toLowerCase(Locale.ROOT).contains(keyword)
                || video.get("description").getAsString().toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static boolean sharesTag(JsonObject video, Map<String, List<String>> params) {
        List<String> tags = params.getOrDefault("tag", new ArrayList<>());
        for (JsonElement tag : video.getAsJsonArray("tags")) {
            if (tags.contains(tag.getAsJsonObject().get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * That page's slice of the videos found; result 0 and no videos past the end.
     */
    private static JsonObject page(List<JsonObject> found, int page, int limit) {
        JsonArray videos = new JsonArray();
        int from = page * limit;
        for (int i = from; from >= 0 && i < Math.min(from + limit, found.size()); i++) {
            videos.add(found.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("result", videos.size() > 0 ? 1 : 0);
        reply.add("videos", videos);
        return reply;
    }

    /**
     * A 64x36 PNG of one colour, chosen by the image's name.
     */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(((name.hashCode() * 47) & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

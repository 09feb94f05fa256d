/*
 * Stand-in for Jamendo's get2 read API server, on 127.0.0.1: it answers JamendoGet2ApiImpl's
 * requests from the records of data.txt, serves each track's stream as that many bytes and each
 * album's cover as a PNG of one colour.
 */
package get2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Get2Server {
    private final HttpServer server;
    private final String base;
    private final Map<String, Map<String, Object>> albums = new HashMap<>();
    private final Map<String, Map<String, Object>> tracks = new LinkedHashMap<>();

    public Get2Server(String dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            if (line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            Map<String, Object> r = new HashMap<>();
            r.put("id", Integer.parseInt(f[1]));
            if (f[0].equals("album")) {
                r.put("name", f[2]);
                r.put("artist_name", f[3]);
                r.put("image", base + "cover/" + f[1]);
                albums.put(f[1], r);
            } else if (f[0].equals("track")) {
                r.put("name", f[2]);
                r.put("album", albums.get(f[3]));
                r.put("tags", Arrays.asList(f[4].split(",")));
                r.put("listened", Integer.parseInt(f[5]));
                r.put("size", Integer.parseInt(f[6]));
                r.put("stream", base + "stream/" + f[1]);
                tracks.put(f[1], r);
            }
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL of the get2 API served here. */
    public String url() {
        return base + "get2/";
    }

    /** The colour of an album's cover, a different one for each album. */
    public static int color(int albumId) {
        return Color.HSBtoRGB(albumId * 0.27f, 0.7f, 0.9f);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body;
        if (path[1].equals("stream") && tracks.containsKey(path[2])) {
            Map<String, Object> track = tracks.get(path[2]);
            body = new byte[(Integer) track.get("size")];
            new Random((Integer) track.get("id")).nextBytes(body);
        } else if (path[1].equals("cover") && albums.containsKey(path[2])) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int color = color(Integer.parseInt(path[2]));
            for (int i = 0; i < 64 * 64; i++) image.setRGB(i % 64, i / 64, color);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
        } else if (path[1].equals("get2") && path.length > 4) {
            body = answer(path[2].split("\\+"), path[3], query(exchange.getRequestURI().getRawQuery()));
        } else {
            body = null;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private byte[] answer(String[] fields, String unit, Map<String, String> query) {
        Stream<Map<String, Object>> rows;
        if (unit.equals("album")) {
            rows = ids(query.get("track_id")).map(t -> (Map<String, Object>) t.get("album"));
        } else if (query.containsKey("id")) {
            rows = ids(query.get("id"));
        } else if (query.containsKey("tag_idstr")) {
            rows = tracks.values().stream().filter(t -> ((List<?>) t.get("tags")).contains(query.get("tag_idstr")));
        } else if (query.containsKey("searchquery")) {
            String[] words = query.get("searchquery").toLowerCase().trim().split("\\s+");
            rows = words[0].isEmpty() ? Stream.empty() : tracks.values().stream().filter(t -> Arrays.stream(words).allMatch(w -> {
                Map<?, ?> album = (Map<?, ?>) t.get("album");
                return (t.get("name") + " " + album.get("name") + " " + album.get("artist_name")).toLowerCase().contains(w);
            }));
        } else {
            rows = tracks.values().stream();
        }
        if ("listened_desc".equals(query.get("order"))) {
            rows = rows.sorted((a, b) -> (Integer) b.get("listened") - (Integer) a.get("listened"));
        }
        JSONArray out = new JSONArray();
        rows.limit(query.containsKey("n") ? Integer.parseInt(query.get("n")) : Long.MAX_VALUE).forEach(r -> {
            Map<String, Object> o = new HashMap<>();
            for (String field : fields) o.put(field, r.get(field));
            out.put(new JSONObject(o));
        });
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The tracks of a '+'-separated id list, in its order, unknown ids left out. */
    private Stream<Map<String, Object>> ids(String list) {
        return Arrays.stream(list.split(" ")).map(tracks::get).filter(t -> t != null);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}

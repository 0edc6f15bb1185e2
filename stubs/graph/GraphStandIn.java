package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Facebook's Graph API server, which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 that answers as graph.facebook.com (the JVM's hosts file and trust store point the
 * app's two Graph clients at it). Every answer is computed from a plain text data file, one record a
 * line, fields split by '|', an empty field meaning none, '#' starting a comment:
 * <pre>
 * user|ID|NAME|COVER          the signed-in user
 * token|ACCESS_TOKEN          the one access token it accepts
 * post|ID|CREATED_TIME|CAPTION|STORY|MESSAGE|PICTURE
 * like|POST_ID|USER_ID|USER_NAME
 * </pre>
 * CREATED_TIME is ISO 8601 as Graph writes it (2016-01-31T10:00:00+0000); COVER and PICTURE are
 * RRGGBB colours, handed out as URLs of plain PNG images that it makes. Likers' pictures are
 * {user}/picture, a PNG in a colour taken from the id.
 * <p>
 * It runs as a process of its own, as the real server would (a JVM under Robolectric has other TLS
 * providers): {@code java -cp target/test-classes graph.GraphStandIn DATA_FILE KEYSTORE} prints
 * "ready" once it listens and stops when its standard input closes.
 */
public class GraphStandIn {
    private static final int PAGE_SIZE = 25;

    private final HttpsServer server;
    private String userId = "";
    private String userName = "";
    private String cover = "";
    private String token = "";
    private final List<String[]> posts = new ArrayList<>();
    private final Map<String, List<String[]>> likes = new LinkedHashMap<>();

    /**
     * Reads the data file and serves it with the key in keyStore (password changeit) until stop.
     */
    public GraphStandIn(File data, File keyStore) throws Exception {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user": userId = f[1]; userName = f[2]; cover = f[3]; break;
                case "token": token = f[1]; break;
                case "post": posts.add(f); break;
                case "like": likes.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
                default: throw new IllegalArgumentException("Unknown record: " + line);
            }
        }
        // Graph lists the feed newest first; the ISO 8601 times in one zone sort as text.
        posts.sort(Comparator.comparing((String[] p) -> p[2]).reversed());

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        GraphStandIn standIn = new GraphStandIn(new File(args[0]), new File(args[1]));
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() != -1) {
            // Runs until standard input closes.
        }
        standIn.stop();
        System.exit(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // Any version prefix (/v2.3/, /v2.4/ ...) and a trailing slash are ignored.
            String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/").replaceAll("/+$", "");
            String[] parts = path.substring(1).split("/");
            if (parts.length == 2 && parts[0].equals("image")) {
                sendPng(exchange, parts[1]);
            } else if (parts.length == 2 && parts[1].equals("picture")) {
                sendPng(exchange, String.format("%06x", parts[0].hashCode() & 0xffffff));
            } else if (!token.equals(query.get("access_token"))) {
                sendError(exchange, "Invalid OAuth access token.", "OAuthException", 190);
            } else if (parts.length == 1 && isUser(parts[0])) {
                sendJson(exchange, me(query));
            } else if (parts.length == 2 && isUser(parts[0]) && parts[1].equals("feed")) {
                sendJson(exchange, feed(exchange, query));
            } else if (parts.length == 2 && parts[1].equals("likes") && findPost(parts[0]) != null) {
                sendJson(exchange, likes(exchange, query, parts[0]));
            } else {
                sendError(exchange, "Unsupported get request. Object with ID '" + parts[0] + "' does not exist.", "GraphMethodException", 100);
            }
        } finally {
            exchange.close();
        }
    }

    private boolean isUser(String id) {
        return id.equals("me") || id.equals(userId);
    }

    private String[] findPost(String id) {
        for (String[] post : posts) {
            if (post[1].equals(id)) {
                return post;
            }
        }
        return null;
    }

    private String me(Map<String, String> query) {
        String[] names = userName.split(" ", 2);
        Map<String, String> all = new LinkedHashMap<>();
        all.put("id", quote(userId));
        all.put("name", quote(userName));
        all.put("first_name", quote(names[0]));
        all.put("last_name", quote(names.length > 1 ? names[1] : ""));
        all.put("link", quote("https://www.facebook.com/" + userId));
        if (!cover.isEmpty()) {
            all.put("cover", "{\"source\":" + quote(imageUrl(cover)) + "}");
        }
        String fields = query.getOrDefault("fields", "id,name");
        StringBuilder json = new StringBuilder("{");
        for (String field : fields.split(",")) {
            if (all.containsKey(field)) {
                json.append(json.length() > 1 ? "," : "").append(quote(field)).append(':').append(all.get(field));
            }
        }
        return json.append('}').toString();
    }

    private String feed(HttpExchange exchange, Map<String, String> query) {
        List<String> items = new ArrayList<>();
        for (String[] post : posts) {
            StringBuilder item = new StringBuilder("{\"id\":").append(quote(post[1]))
                    .append(",\"created_time\":").append(quote(post[2]));
            String[] names = {"caption", "story", "message"};
            for (int i = 0; i < names.length; i++) {
                if (!post[3 + i].isEmpty()) {
                    item.append(',').append(quote(names[i])).append(':').append(quote(post[3 + i]));
                }
            }
            if (!post[6].isEmpty()) {
                item.append(",\"picture\":").append(quote(imageUrl(post[6])));
            }
            items.add(item.append('}').toString());
        }
        return page(exchange, query, items, "");
    }

    private String likes(HttpExchange exchange, Map<String, String> query, String postId) {
        List<String> items = new ArrayList<>();
        List<String[]> postLikes = likes.getOrDefault(postId, new ArrayList<>());
        for (String[] like : postLikes) {
            items.add("{\"id\":" + quote(like[2]) + ",\"name\":" + quote(like[3])
                    + ",\"picture\":{\"data\":{\"url\":" + quote("https://graph.facebook.com/" + like[2] + "/picture") + "}}}");
        }
        String summary = "true".equals(query.get("summary")) ? ",\"summary\":{\"total_count\":" + postLikes.size() + "}" : "";
        return page(exchange, query, items, summary);
    }

    /**
     * One page of items from offset, limit long, with paging.next while more remain.
     */
    private String page(HttpExchange exchange, Map<String, String> query, List<String> items, String extra) {
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(PAGE_SIZE)));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int end = Math.min(items.size(), offset + limit);
        String json = "{\"data\":[" + String.join(",", items.subList(Math.min(offset, end), end)) + "]";
        if (end < items.size()) {
            query.put("offset", String.valueOf(end));
            StringBuilder next = new StringBuilder("https://graph.facebook.com").append(exchange.getRequestURI().getPath()).append('?');
            for (Map.Entry<String, String> entry : query.entrySet()) {
                next.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)).append('&');
            }
            json += ",\"paging\":{\"next\":" + quote(next.substring(0, next.length() - 1)) + "}";
        }
        return json + extra + "}";
    }

    private static String imageUrl(String colour) {
        return "https://graph.facebook.com/image/" + colour;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, String message, String type, int code) throws IOException {
        String json = "{\"error\":{\"message\":" + quote(message) + ",\"type\":" + quote(type) + ",\"code\":" + code + "}}";
        send(exchange, 400, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A 64x64 PNG in the colour, its lower half lighter, so that a blur of it shows.
     */
    private static void sendPng(HttpExchange exchange, String colour) throws IOException {
        int rgb = Integer.parseInt(colour, 16);
        int lighter = rgb | 0x808080;
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, y < 32 ? rgb : lighter);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

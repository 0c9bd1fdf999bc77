// Stand-in for the news server at newsfeed.example, which can't be had here. It reads its articles,
// newest first, from a tab-separated data file (id, source, title, summary) on every request and
// answers the app's URLs from them. The app keeps its URLs: http.proxyHost/http.proxyPort point the
// JVM at this server, which reads the absolute URI of each request.
package newsfeed;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class NewsFeedServer {
    public static final Path DATA = Paths.get("stubs/host/newsfeed/articles.tsv");
    static final int PAGE_SIZE = 50;

    /** The URI of every request, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Path data;
    private final HttpServer server;

    public NewsFeedServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Sends the JVM's plain http requests through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        List<String[]> articles = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                if (!line.isEmpty()) {
                    articles.add(line.split("\t", 4));
                }
            }
        } catch (IOException e) {
            send(exchange, 500, "text/plain", ("no data: " + e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = uri.getPath();
        String[] article = find(articles, path.startsWith("/thumb/") ? path.substring(7).replace(".png", "") : query.get("arcid"));
        if (path.equals("/api/get_danh_sach_tin")) {
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            List<Map<String, String>> list = new ArrayList<>();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, articles.size()); i++) {
                String[] a = articles.get(i);
                Map<String, String> item = new LinkedHashMap<>();
                item.put("id", a[0]);
                item.put("source", a[1]);
                item.put("title", a[2]);
                item.put("summary", a[3]);
                item.put("thumb", "http://newsfeed.example/thumb/" + a[0] + ".png");
                item.put("nextpage", String.valueOf(page + 1));
                list.add(item);
            }
            sendText(exchange, "application/json", new Gson().toJson(list));
        } else if (path.equals("/api/get_cau_hinh")) {
            sendText(exchange, "application/json", "{\"pageSize\":" + PAGE_SIZE + ",\"articles\":" + articles.size() + "}");
        } else if (path.equals("/api/get_noi_dung_tin") && article != null) {
            sendText(exchange, "text/html", "<html><body><h2>" + article[2] + "</h2><p><i>" + article[1] + "</i></p><p>"
                    + article[3] + "</p></body></html>");
        } else if (path.startsWith("/thumb/") && article != null) {
            // a solid thumbnail whose colour follows the article id
            BufferedImage image = new BufferedImage(40, 35, BufferedImage.TYPE_INT_RGB);
            int colour = path.hashCode() & 0xffffff;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, colour);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String[] find(List<String[]> articles, String id) {
        for (String[] a : articles) {
            if (a[0].equals(id)) {
                return a;
            }
        }
        return null;
    }

    private static void sendText(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, 200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

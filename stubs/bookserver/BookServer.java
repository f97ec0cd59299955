/*
 * Stand-in for the book server that the app talks to at HttpRequestUrl.IP_HOST, which can't be
 * had here. Plain JDK; its books come from stubs/catalogue.tsv, and it keeps what the calls store
 * (balances, comments, cloud shelves) in memory while it runs.
 * Run: java stubs/bookserver/BookServer.java [port]   (default 8089, the app's default IP_HOST)
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Serves a fixed catalogue, read from a tab-separated file, over HTTP on loopback under /android/,
 * answering with JSON, a zip listing chapter titles, a one-colour JPEG cover or an HTML store page
 * whose links carry each book's details. The constructor sorts books by popularity, highest first,
 * and ranks keywords by the summed popularity of the books carrying them. Search pages rotate
 * through those keywords eight at a time, moving on with every call. Reward balances (starting at
 * 100), comments and cloud shelves live only in memory while the process runs. A RuntimeException
 * inside a handler becomes a 400 carrying its text, and unknown paths get 404.
 */
public class BookServer {
    public static final int DEFAULT_PORT = 8089;
    /** what a user's balance starts with, in 书豆 */
    public static final int START_BALANCE = 100;
    static final int TOP = 10, KEYS_PER_PAGE = 8;

    record Book(String id, String name, String author, String description, int chapters, int popularity,
            List<String> keywords) {
    }

    final List<Book> books = new ArrayList<>();
    public final List<String> hotKeys;
    public final Map<String, Integer> balances = new ConcurrentHashMap<>();
    public final Map<String, List<String>> comments = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> cloudShelves = new ConcurrentHashMap<>();
    int keysPage;
    HttpServer server;

    public BookServer(Path catalogue) throws IOException {
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            books.add(new Book(f[0], f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]),
                    List.of(f[6].split(","))));
        }
        books.sort(Comparator.comparingInt(Book::popularity).reversed());
        // keywords ranked by the popularity of the books that carry them
        Map<String, Integer> weight = new LinkedHashMap<>();
        for (Book b : books) for (String k : b.keywords()) weight.merge(k, b.popularity(), Integer::sum);
        hotKeys = weight.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /** Starts serving on the port (0: any free one) of this machine's loopback and returns it. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/android/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new BookServer(Path.of("stubs", "catalogue.tsv"))
                .start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("book server on localhost:" + port);
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        try {
            switch (path) {
            case "/android/search/searchpage.jsp" -> json(ex, searchPage("all".equals(q.get("type"))));
            case "/android/search/suggest.jsp" -> json(ex, suggest(q.getOrDefault("q", "")));
            case "/android/book/downloadbookinfo.jsp" -> send(ex, 200, "application/zip", chapterZip(book(q)));
            case "/android/book/reward.jsp" -> json(ex, reward(q.get("userId"), Integer.parseInt(q.get("amount"))));
            case "/android/comment/publish.jsp" -> {
                comments.computeIfAbsent(book(q).id(), k -> new ArrayList<>()).add(q.get("content"));
                json(ex, base("0000", "发表成功"));
            }
            case "/android/book/cloudshelf.jsp" -> {
                Set<String> shelf = cloudShelves.computeIfAbsent(q.get("userId"), k -> ConcurrentHashMap.newKeySet());
                if ("1".equals(q.get("type"))) shelf.add(book(q).id()); else shelf.remove(q.get("bookId"));
                json(ex, base("0000", "同步成功"));
            }
            case "/android/book/cover.jsp" -> send(ex, 200, "image/jpeg", cover(book(q)));
            case "/android/store/index.jsp" -> send(ex, 200, "text/html; charset=utf-8", storePage());
            default -> send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    Book book(Map<String, String> q) {
        String id = q.get("bookId");
        return books.stream().filter(b -> b.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no book " + id));
    }

    String searchPage(boolean all) {
        StringBuilder sb = new StringBuilder("{\"ret\":\"0000\",\"msg\":\"\",\"hotKeys\":")
                .append(str(nextHotKeys()));
        if (all) {
            sb.append(",\"hotSearchTitle\":").append(str("热门搜索 TOP" + Math.min(TOP, books.size())))
                    .append(",\"topBooks\":[");
            for (int i = 0; i < Math.min(TOP, books.size()); i++) {
                Book b = books.get(i);
                sb.append(i == 0 ? "" : ",").append("{\"bookId\":").append(str(b.id())).append(",\"bookName\":")
                        .append(str(b.name())).append(",\"bookAuthor\":").append(str(b.author()))
                        .append(",\"bookDescription\":").append(str(b.description())).append('}');
            }
            sb.append(']');
        }
        return sb.append('}').toString();
    }

    /** The next page of hot keys, as "N;k1,k2,..." with N the keys a page shows; fewer hot keys list fewer.
     * Each call moves on to the following page. */
    synchronized String nextHotKeys() {
        Set<String> page = new LinkedHashSet<>();
        for (int i = 0; i < Math.min(KEYS_PER_PAGE, hotKeys.size()); i++) {
            page.add(hotKeys.get((keysPage * KEYS_PER_PAGE + i) % hotKeys.size()));
        }
        keysPage++;
        return KEYS_PER_PAGE + ";" + String.join(",", page);
    }

    String suggest(String key) {
        String docs = books.stream().filter(b -> !key.isEmpty() && b.name().contains(key))
                .map(b -> "{\"id\":" + str(b.id()) + ",\"title\":" + str(b.name()) + "}")
                .collect(Collectors.joining(","));
        return "{\"response\":{\"docs\":[" + docs + "]}}";
    }

    String reward(String userId, int amount) {
        synchronized (balances) {
            int balance = balances.getOrDefault(userId, START_BALANCE);
            if (amount > balance) return base("0001", "书豆余额不足，当前余额" + balance + "书豆");
            balances.put(userId, balance - amount);
            return base("0000", "打赏成功，剩余" + (balance - amount) + "书豆");
        }
    }

    static byte[] chapterZip(Book b) throws IOException {
        StringBuilder list = new StringBuilder();
        for (int i = 1; i <= b.chapters(); i++) list.append(i).append('\t').append("第").append(i).append("章\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("bookinfoall.txt"));
            zip.write(list.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static byte[] cover(Book b) throws IOException {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((b.id().hashCode() % 360) / 360f, 0.6f, 0.8f));
        g.fillRect(0, 0, 60, 80);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    byte[] storePage() {
        StringBuilder html = new StringBuilder("<html><head><title>书城</title></head><body>");
        for (Book b : books) {
            String params = "version=1.0.0&bookid=" + b.id() + "&bookname=" + enc(b.name()) + "&bookauthor="
                    + enc(b.author()) + "&totalchapters=" + b.chapters() + "&bookdescription=" + enc(b.description())
                    + "&bookcoverurl=" + enc("http://" + server.getAddress().getHostString() + ":"
                    + server.getAddress().getPort() + "/android/book/cover.jsp?bookId=" + b.id());
            html.append("<p>").append(b.name()).append(" <a href=\"zhulang://app/addtoshelf?").append(params)
                    .append("\">加入书架</a> <a href=\"zhulang://app/freetrail?").append(params)
                    .append("\">免费试读</a></p>");
        }
        return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String base(String ret, String msg) {
        return "{\"ret\":" + str(ret) + ",\"msg\":" + str(msg) + "}";
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

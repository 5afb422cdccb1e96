// Stand-in for the devotional feed that the widget's WebViewService reads (the real feed is not
// reachable from here). It serves an RSS feed built from the texts in devotionals/, one item a
// day, today's first; the feed address answers once with a Location redirect to the RSS file.
// Run: java stubs/feed/FeedServer.java 8080   (then -Ddevotional.feed=http://localhost:8080/feeds/daily-devotional/)
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FeedServer {
    static final Path TEXTS = Path.of("stubs/feed/devotionals");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args.length > 0 ? args[0] : "8080"));
        System.out.println("Feed at http://localhost:" + server.getAddress().getPort() + "/feeds/daily-devotional/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/feeds/daily-devotional/", exchange -> {
            String rss = "http://localhost:" + server.getAddress().getPort() + "/feeds/daily-devotional/rss.xml";
            if (exchange.getRequestURI().getPath().endsWith("rss.xml")) {
                send(exchange, 200, feed());
            } else {
                exchange.getResponseHeaders().set("Location", rss);
                send(exchange, 308, "");
            }
        });
        server.start();
        return server;
    }

    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Each text: title, verse reference, verse, then paragraphs; a line starting with "> " is the
    // closing quote.
    static String feed() throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(TEXTS)) {
            files = list.sorted().collect(Collectors.toList());
        }
        LocalDate today = LocalDate.now();
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
                + "<title>Daily Devotional</title>\n");
        for (int day = 0; day < files.size(); day++) {
            LocalDate date = today.minusDays(day);
            List<String> lines = Files.readAllLines(files.get(Math.floorMod(date.toEpochDay(), files.size())));
            StringBuilder html = new StringBuilder("<br /> <h2>" + lines.get(0) + "</h2> <small><span class=\"verse-quote\">"
                    + lines.get(1) + "</span> <br /><span class=\"verse-text\">" + lines.get(2) + "</span> </small>");
            for (String line : lines.subList(3, lines.size())) {
                html.append(line.startsWith("> ") ? " <blockquote>" + line.substring(2) + "</blockquote>"
                        : " <br /> <p>" + line + "</p>");
            }
            rss.append("<item>\n<title>").append(escape(lines.get(0))).append("</title>\n<pubDate>")
                    .append(date.atStartOfDay(java.time.ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME))
                    .append("</pubDate>\n<description>").append(escape(html.toString())).append("</description>\n</item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

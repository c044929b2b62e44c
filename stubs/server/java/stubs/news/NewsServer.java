/*
 * Stands in for the news site the app's feeds come from: a static HTTP file server over a folder
 * of feed files (RSS 2.0, Atom, RDF) and their enclosures. Each answer carries an ETag and a
 * Last-Modified; a request whose If-None-Match matches gets 304 Not Modified.
 * Start: mvn -q test-compile && java -cp target/test-classes stubs.news.NewsServer 8081 [folder]
 * (the folder defaults to stubs/news; settings.json's NewsServer points at port 8081).
 */
package stubs.news;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class NewsServer {

    private NewsServer() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/news"));
    }

    /** Serves stubs/news (run from the project's root). */
    public static int start(int port) throws IOException {
        return start(port, Paths.get("stubs/news"));
    }

    /** Serves the folder on the loopback address at the port (0: a free one) and returns the bound port. */
    public static int start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return server.getAddress().getPort();
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(Files.getLastModifiedTime(file).toMillis())));
        exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".rss")) return "application/rss+xml";
        if (name.endsWith(".atom")) return "application/atom+xml";
        if (name.endsWith(".rdf")) return "application/rdf+xml";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "text/html";
    }
}

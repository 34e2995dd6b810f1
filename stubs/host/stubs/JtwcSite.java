// Replacement for the JTWC site, its .tcw files and the JMA typhoon page: a local HTTP file server.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Replacement for the JTWC site, its .tcw files and the JMA typhoon page, which can't be reached
 * here: an HTTP file server on 127.0.0.1 (a free port) serving a folder laid out as host/path
 * (the system property typhoon.site, else stubs/site). "${SITE}" in a served .html page becomes
 * the server's own address, so the links on the pages point back at it.
 */
public final class JtwcSite {

    private static JtwcSite site;

    private volatile Path root;
    private final HttpServer server;

    private JtwcSite(Path folder) throws IOException {
        root = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path served = root;
            Path file = served.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (Files.isDirectory(file)) {
                file = file.resolve("index.html");
            }
            byte[] body = null;
            if (file.startsWith(served) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                if (file.toString().endsWith(".html")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("${SITE}", address())
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** The running server, started on first use. */
    public static synchronized JtwcSite get() {
        if (site == null) {
            String folder = System.getProperty("typhoon.site", "stubs/site");
            try {
                site = new JtwcSite(Paths.get(folder).toAbsolutePath().normalize());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return site;
    }

    /** Serves another folder from now on. */
    public void serve(Path folder) {
        root = folder.toAbsolutePath().normalize();
    }

    /** http://127.0.0.1:port */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The address here that serves what the app asks of a real site's URL. */
    public String localUrl(String url) {
        URI uri = URI.create(url);
        return address() + "/" + uri.getHost() + (uri.getPath().isEmpty() ? "/" : uri.getPath());
    }

    /** The page served for a real site's URL, or null when there is none (404). */
    public String page(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(localUrl(url)).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}

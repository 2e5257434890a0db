package podcasthost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in podcast host (the app's feed host cannot be reached from here): serves the files of
 * stubs/podcast-host (the feed and its episodes) under /podcast/ on loopback, at the port that the
 * app's track arrays name. Not part of the app; tests and the start command run it.
 */
public final class PodcastHost {
    public static final int PORT = 47800;

    public static HttpServer start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/podcast/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/podcast/".length()));
            boolean found = file.isFile() && file.getParentFile().equals(folder);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", !found ? "text/plain"
                    : file.getName().endsWith(".xml") ? "application/rss+xml" : "audio/wav");
            exchange.sendResponseHeaders(found ? 200 : 404, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/podcast-host").getAbsoluteFile());
        System.out.println("Stand-in podcast host: http://127.0.0.1:" + PORT + "/podcast/feed.xml");
    }
}

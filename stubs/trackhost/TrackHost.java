/*
 * Stand-in track host: the players' placeholder tracks (res/values/players.xml) point at
 * http://localhost:8765/<name>.wav. This small HTTP server, built on the JDK's own server,
 * serves the placeholder audio files of stubs/tracks/ there, so that the start example can
 * download and play them. It is not part of the app.
 *
 * Run on its own, from the project's root: java stubs/trackhost/TrackHost.java [port]
 * (port 8765 when not given)
 */
package trackhost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class TrackHost {
    public static final int DEFAULT_PORT = 8765;

    private TrackHost() {
    }

    /** Serves the files of the folder on localhost at the port; a missing file answers 404. */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File("stubs/tracks");
        start(port, folder);
        System.out.println("Serving " + folder + " at http://localhost:" + port + "/");
    }
}

// Stand-in for the app maker's resource server: serves the files of a folder (the wallpaper list
// and the layer images) over HTTP on the loopback address.
package resserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ResourceServer {

    private final HttpServer server;

    /**
     * Port 0 takes a free port.
     */
    public ResourceServer(File folder, int port) throws IOException {
        final File root = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        file.getName().endsWith(".json") ? "application/json" : "image/png");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
    }

    public ResourceServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The base URL the app takes as its resource server (system property res.server).
     */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/";
    }

    /**
     * Arguments: the folder to serve and the port.
     */
    public static void main(String[] args) throws IOException {
        ResourceServer server = new ResourceServer(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("Serving " + args[0] + " at " + server.getUrl());
    }
}

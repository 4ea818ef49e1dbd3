// Replacement for the mydeck server, which can't be had here: serves getBeacons.php and checkBeacons.php
// as the plugin calls them, from one JSON file per app and mall: DATA/<appName>/<mallId>.json.
// Run: java -cp target/classes mydeck.MydeckServer PORT DATA
package mydeck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class MydeckServer {

    private final HttpServer server;
    private final File data;
    // "app user beacon" for each message a user has had
    private final Set<String> shown = new HashSet<String>();

    public MydeckServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String app = path.length == 3 ? path[1] : "";
        String page = path.length == 3 ? path[2] : "";
        if (page.equals("getBeacons.php")) {
            File beacons = new File(data, app + "/" + param(exchange.getRequestURI().getRawQuery(), "mydeckKey") + ".json");
            if (beacons.isFile()) {
                answer(exchange, 200, Files.readAllBytes(beacons.toPath()));
            } else {
                answer(exchange, 404, "{\"error\": \"unknown app or mall\"}".getBytes(StandardCharsets.UTF_8));
            }
        } else if (page.equals("checkBeacons.php")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean first;
            synchronized (shown) {
                first = shown.add(app + " " + param(form, "userId") + " " + param(form, "beacons[]"));
            }
            answer(exchange, 200, ("{\"message\": " + first + "}").getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, 404, "{\"error\": \"unknown page\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String param(String form, String name) {
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2 && URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new MydeckServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("mydeck replacement on http://localhost:" + args[0] + "/, data in " + args[1]);
    }
}

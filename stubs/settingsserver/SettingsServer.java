/*
 * Stand-in for the settings server that RequestWorker asks for the app's config, which can't be
 * had here. It listens on 127.0.0.1 and answers GET /android/<version>?dateLastUpdate=N&... with
 * the file <version>.json of its config folder when that config's dateLastUpdate is N or more (or
 * when it has none), and with {} otherwise. The files are read at each request.
 *
 * Start: java -cp target/classes settingsserver.SettingsServer <port> <config folder>
 */
package settingsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsServer {
    private static final Pattern DATE_LAST_UPDATE = Pattern.compile("\"dateLastUpdate\"\\s*:\\s*(\\d+)");
    private static final Pattern ASKED_DATE = Pattern.compile("(?:^|&)dateLastUpdate=(\\d+)");

    private final Path configs;
    private final HttpServer server;
    /** The query of the latest request. */
    public volatile String lastQuery;

    public SettingsServer(int port, Path configs) throws IOException {
        this.configs = configs;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/android/", this::answer);
        server.start();
    }

    /** The scheme, host and port that RequestWorker's seldelia.settingsServer setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String version = exchange.getRequestURI().getPath().substring("/android/".length());
        lastQuery = exchange.getRequestURI().getRawQuery();
        System.out.println("SettingsServer: GET " + exchange.getRequestURI());
        String body = "{}";
        Path file = configs.resolve(version + ".json");
        Matcher asked = ASKED_DATE.matcher(lastQuery == null ? "" : lastQuery);
        if (Files.isRegularFile(file) && asked.find()) {
            String config = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            Matcher held = DATE_LAST_UPDATE.matcher(config);
            if (!held.find() || Long.parseLong(held.group(1)) >= Long.parseLong(asked.group(1))) {
                body = config;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SettingsServer server = new SettingsServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("SettingsServer: serving " + args[1] + " at " + server.url());
    }
}

/*
 * Stand-in for the maker's site, on 127.0.0.1: java -cp server.jar stubs.Site <port> <folder>.
 * A GET gives the file at that path under the folder (404 when there is none); a POST of a JSON
 * object is a telemetry report, appended as a line to <folder>/reports.jsonl, printed and
 * answered 204; anything else is answered 400.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.yaml.snakeyaml.Yaml;

/** The site stand-in. */
public final class Site {

    private Site() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer site = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + site.getAddress().getPort() + "/");
    }

    /** Starts the site on a port (0: any free one). */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        site.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int status = 400;
            if (exchange.getRequestMethod().equals("GET")) {
                File file = new File(folder, exchange.getRequestURI().getPath());
                status = file.isFile() ? 200 : 404;
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : body;
            } else if (exchange.getRequestMethod().equals("POST")) {
                String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        .replaceAll("\\s*\\n\\s*", " ").trim();
                if (json(report)) {
                    Files.writeString(new File(folder, "reports.jsonl").toPath(), report + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    System.out.println("report: " + report);
                    status = 204;
                }
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
        return site;
    }

    /** Whether the text is a JSON object (read by SnakeYAML, as JSON is YAML). */
    private static boolean json(String text) {
        try {
            return text.startsWith("{") && new Yaml().load(text) instanceof Map;
        } catch (RuntimeException e) {
            return false;
        }
    }
}

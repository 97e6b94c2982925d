/*
 * Stand-in for GitHub's releases API as UpdateChecker calls it. GET
 * /repos/<owner>/<name>/releases/latest answers with the newest, by published_at, of the release
 * JSON files in FOLDER/<owner>/<name>/, and 404 where there is none. Run it as
 * `java stubs/releases/ReleasesServer.java PORT FOLDER`, or start it in-process with start().
 */
package releases;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReleasesServer {
    private static final Pattern PUBLISHED = Pattern.compile("\"published_at\"\\s*:\\s*\"([^\"]*)\"");

    private ReleasesServer() { }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("releases on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves folder on a loopback port; port 0 takes a free one. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/repos/", exchange -> {
            // "", "repos", owner, name, "releases", "latest"
            String[] path = exchange.getRequestURI().getPath().split("/");
            byte[] release = path.length == 6 && path[4].equals("releases")
                    && path[5].equals("latest") && exchange.getRequestMethod().equals("GET")
                    ? latest(new File(new File(folder, path[2]), path[3])) : null;
            if (release == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, release.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(release);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The release file with the latest published_at, or null where there is none. */
    private static byte[] latest(File repository) throws IOException {
        File[] files = repository.listFiles((dir, name) -> name.endsWith(".json"));
        byte[] newest = null;
        String newestDate = "";
        for (File file : files == null ? new File[0] : files) {
            byte[] release = Files.readAllBytes(file.toPath());
            Matcher published = PUBLISHED.matcher(new String(release, "UTF-8"));
            // ISO 8601 times in one zone sort as text.
            String date = published.find() ? published.group(1) : "";
            // Unlike GitHub, which takes the newest release that is neither a draft nor a
            // prerelease and orders by created_at, this stub counts every file and orders by
            // published_at; a file without published_at sorts oldest.
            if (newest == null || date.compareTo(newestDate) > 0) {
                newest = release;
                newestDate = date;
            }
        }
        return newest;
    }
}

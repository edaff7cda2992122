/*
 * Stand-in for the ringtone content server (the real one can't be had here). It serves a catalogue
 * folder with one subfolder of mp3 files per category:
 *   GET /categories/pop;rock;  the XML that AllCategoriesParser reads, built from the folder:
 *       <categories><category nameCategory="pop" displayNameCategory="Pop">
 *           <rington name="Sunshine" path="http://host:port/ringtones/pop/Sunshine.mp3"/>...
 *       a name with no folder is left out;
 *   GET /ringtones/pop/Sunshine.mp3  the file's bytes; anything else 404.
 * Run alone: java contentserver.ContentServer [port] [catalogue folder].
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ContentServer {
    public static final int PORT = 18731;

    private final HttpServer server;
    private final File catalogue;

    public ContentServer(int port, File catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = null;
        if (exchange.getRequestMethod().equals("GET") && path.startsWith("/categories/")) {
            body = categoriesXml(path.substring("/categories/".length()), exchange).getBytes(StandardCharsets.UTF_8);
            type = "text/xml; charset=utf-8";
        } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/ringtones/")) {
            File file = new File(catalogue, path.substring("/ringtones/".length()));
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                type = "audio/mpeg";
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String categoriesXml(String names, HttpExchange exchange) {
        String host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<categories>\n");
        for (String name : names.split(";")) {
            File folder = new File(catalogue, name);
            File[] songs = folder.listFiles((dir, file) -> file.endsWith(".mp3"));
            if (name.isEmpty() || songs == null) {
                continue;
            }
            Arrays.sort(songs);
            String display = name.substring(0, 1).toUpperCase() + name.substring(1);
            xml.append("  <category nameCategory=\"").append(escape(name)).append("\" displayNameCategory=\"").append(escape(display)).append("\">\n");
            for (File song : songs) {
                String title = song.getName().substring(0, song.getName().length() - 4);
                xml.append("    <rington name=\"").append(escape(title)).append("\" path=\"")
                        .append(escape(url(host, "/ringtones/" + name + "/" + song.getName()))).append("\"/>\n");
            }
            xml.append("  </category>\n");
        }
        return xml.append("</categories>\n").toString();
    }

    private static String url(String host, String path) {
        try {
            return new URI("http", host, path, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/catalogue");
        new ContentServer(port, folder).start();
        System.out.println("Content server on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}

/*
 * Stand-in for the site the app's page comes from, which can't be had here: a JDK HttpServer on
 * localhost. GET / serves a page with a csrf-token meta tag; POST /files/import takes a multipart
 * kml_file or pdf_file with its name, keeps each accepted import and answers with a redirect to
 * GET /files/N, which shows it. Run it with: java stubs/site/Site.java [port]
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Site {

    /** One accepted import: the name field, the file's field (kml_file or pdf_file) and its bytes. */
    public record Import(String name, String field, byte[] bytes) {}

    public static final List<Import> imports = new ArrayList<>();
    private static final String TOKEN = UUID.randomUUID().toString();
    private static final Pattern PART_NAME = Pattern.compile(" name=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Site stand-in on http://localhost:" + port + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", Site::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/files/import") && ex.getRequestMethod().equals("POST")) {
            importFile(ex);
        } else if (path.equals("/")) {
            reply(ex, 200, "text/html", "<!doctype html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"csrf-token\" content=\"" + TOKEN + "\"><title>Mapinga</title></head>"
                    + "<body><h1>Mapinga</h1></body></html>");
        } else if (path.matches("/files/[1-9]\\d{0,8}") && Integer.parseInt(path.substring(7)) <= imports.size()) {
            Import i = imports.get(Integer.parseInt(path.substring(7)) - 1);
            reply(ex, 200, "text/html", "<!doctype html><html><head><meta charset=\"utf-8\"></head><body><h1>"
                    + i.name().replace("&", "&amp;").replace("<", "&lt;") + "</h1><p>" + i.field() + ", "
                    + i.bytes().length + " bytes</p></body></html>");
        } else {
            reply(ex, 404, "text/plain", "Not found");
        }
    }

    private static void importFile(HttpExchange ex) throws IOException {
        if (!TOKEN.equals(ex.getRequestHeaders().getFirst("X-CSRF-TOKEN"))) {
            reply(ex, 419, "application/json", "{\"message\":\"The page has expired. Reload it and try again.\"}");
            return;
        }
        Map<String, String> parts = parts(ex);
        String field = parts.containsKey("pdf_file") ? "pdf_file" : "kml_file";
        String file = parts.get(field);
        String error = file == null || file.isEmpty() ? "Choose a file to import."
                : field.equals("pdf_file") && !file.startsWith("%PDF-") ? "This file is not a PDF."
                : field.equals("kml_file") && !(file.strip().startsWith("<") && file.contains("<kml"))
                ? "This file is not a KML file." : null;
        if (error != null) {
            reply(ex, 422, "application/json", "{\"message\":\"" + error + "\"}");
            return;
        }
        String name = new String(parts.getOrDefault("name", "").getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8);
        synchronized (imports) {
            imports.add(new Import(name, field, file.getBytes(StandardCharsets.ISO_8859_1)));
            System.out.println("Import " + imports.size() + ": " + name + " (" + field + ", " + file.length() + " bytes)");
            reply(ex, 200, "application/json", "{\"redirect\":\"/files/" + imports.size() + "\"}");
        }
    }

    /** The multipart body's parts by field name, each held as ISO-8859-1 text, one char a byte. */
    private static Map<String, String> parts(HttpExchange ex) throws IOException {
        Map<String, String> parts = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.contains("boundary=")) return parts;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher m = PART_NAME.matcher(part.substring(0, Math.max(end, 0)));
            if (end >= 0 && m.find() && part.endsWith("\r\n")) {
                parts.put(m.group(1), part.substring(end + 4, part.length() - 2));
            }
        }
        return parts;
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

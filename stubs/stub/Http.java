/*
 * Turns an HttpExchange into a Req and builds Res replies for the routes. read takes the query
 * parameters first, then reads the body by Content-Type: multipart parts go to files, except a
 * part without a file name that is named json, which becomes the JSON body; a form body adds to
 * params and overwrites query keys of the same name; any other non-empty body must be a JSON
 * object or an exception is thrown. The factories set code and type: JSON, HTML and bytes answer
 * 200, redirect answers 302 with location, and notFound answers 404 with a failure JSON. esc
 * escapes text for HTML, and null gives empty text.
 */
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MultipartReader;
import okio.BufferedSource;
import okio.Okio;

/** One request as the routes see it, and one reply. */
final class Http {

    private Http() {
    }

    /** A file part of a multipart body. */
    static final class Part {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Part(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    static final class Req {
        final String method;
        /** The host the app meant (first path segment). */
        final String host;
        /** The rest of the path, from "/" on. */
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        /** The JSON body, or the "json" part of a multipart body; an empty object when there is none. */
        JsonObject json = new JsonObject();
        final Map<String, Part> files = new LinkedHashMap<>();
        String rawBody = "";

        Req(String method, String host, String path) {
            this.method = method;
            this.host = host;
            this.path = path;
        }

        String s(String name) {
            return Json.s(json, name);
        }

        String t(String name) {
            return Json.t(json, name);
        }

        String param(String name) {
            return params.get(name);
        }
    }

    static final class Res {
        final int code;
        final String contentType;
        final byte[] body;
        String location;

        Res(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static Res json(JsonElement body) {
        return new Res(200, "application/json; charset=utf-8", Json.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Res html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Res(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Res bytes(String contentType, byte[] body) {
        return new Res(200, contentType, body);
    }

    static Res redirect(String location) {
        Res res = new Res(302, "text/plain; charset=utf-8", new byte[0]);
        res.location = location;
        return res;
    }

    static Res notFound(String what) {
        return new Res(404, "application/json; charset=utf-8", Json.GSON.toJson(Json.o("status", "failure",
                "error-code", "404", "error-message", "No such endpoint: " + what)).getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads method, path, query, and a JSON, form or multipart body. */
    static Req read(HttpExchange exchange, String host, String path) throws IOException {
        Req req = new Req(exchange.getRequestMethod(), host, path);
        parseQuery(exchange.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.startsWith("multipart/")) {
            readMultipart(req, body, boundary(type));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            req.rawBody = new String(body, StandardCharsets.UTF_8);
            parseQuery(req.rawBody, req.params);
        } else if (body.length > 0) {
            req.rawBody = new String(body, StandardCharsets.UTF_8);
            req.json = parseObject(req.rawBody);
        }
        return req;
    }

    private static JsonObject parseObject(String text) {
        JsonElement element = JsonParser.parseString(text);
        if (!element.isJsonObject()) throw new IllegalArgumentException("The body is no JSON object");
        return element.getAsJsonObject();
    }

    private static void readMultipart(Req req, byte[] body, String boundary) throws IOException {
        BufferedSource source = Okio.buffer(Okio.source(new ByteArrayInputStream(body)));
        try (MultipartReader reader = new MultipartReader(source, boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                Headers headers = part.headers();
                String disposition = headers.get("Content-Disposition");
                String name = attribute(disposition, "name");
                String fileName = attribute(disposition, "filename");
                byte[] bytes = part.body().readByteArray();
                if (fileName == null && "json".equals(name)) {
                    req.rawBody = new String(bytes, StandardCharsets.UTF_8);
                    req.json = parseObject(req.rawBody);
                } else if (name != null) {
                    req.files.put(name, new Part(fileName, headers.get("Content-Type"), bytes));
                }
            }
        }
    }

    private static String boundary(String contentType) {
        for (String piece : contentType.split(";")) {
            String p = piece.trim();
            if (p.startsWith("boundary=")) {
                return p.substring("boundary=".length()).replace("\"", "");
            }
        }
        throw new IllegalArgumentException("multipart body without boundary");
    }

    private static String attribute(String disposition, String name) {
        if (disposition == null) return null;
        for (String piece : disposition.split(";")) {
            String p = piece.trim();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}

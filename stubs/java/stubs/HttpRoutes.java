/*
 * Stand-in for the chat and settings servers, used by the tests and the example app.
 * It replaces the hosted settings HTTP service and the socket.io chat server; see
 * StandInServer for the list of HTTP endpoints.
 *
 * This file: the HTTP side (settings prelude and settings, uploads and files, GIFs, helpdesk
 * pages, operator API), one handler dispatching on method and path.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpRoutes implements HttpHandler {
    private static final Pattern SETTINGS = Pattern.compile("^/client/website/([^/]+)/(prelude|settings)/?$");
    private static final Pattern UPLOAD = Pattern.compile("^/upload/([0-9a-f]+)$");
    private static final Pattern FILE = Pattern.compile("^/files/([0-9a-f]+)/(.+)$");
    private static final Pattern GIF = Pattern.compile("^/(animations|avatars)/([^/]+)\\.gif$");
    private static final Pattern ARTICLE = Pattern.compile("^/helpdesk/([^/]+)/article/([^/]+)/?$");
    private static final Pattern OPERATOR = Pattern.compile("^/operator/sessions(?:/([^/]+)(?:/([a-z]+))?)?/?$");

    private final StandInServer stand;

    HttpRoutes(StandInServer stand) {
        this.stand = stand;
    }

    /** An answer with an HTTP status, for requests that cannot be served. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            } catch (Failure f) {
                json(exchange, f.status, Json.obj("error", f.getMessage()));
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                json(exchange, 400, Json.obj("error", "bad_request", "detail", String.valueOf(e.getMessage())));
            } catch (RuntimeException e) {
                json(exchange, 500, Json.obj("error", "server_error", "detail", String.valueOf(e)));
            }
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException, Failure {
        Matcher m;
        if ((m = SETTINGS.matcher(path)).matches() && method.equals("GET")) {
            settings(ex, m.group(1), m.group(2));
        } else if ((m = UPLOAD.matcher(path)).matches() && method.equals("PUT")) {
            upload(ex, m.group(1));
        } else if ((m = FILE.matcher(path)).matches() && method.equals("GET")) {
            file(ex, m.group(1), m.group(2));
        } else if ((m = GIF.matcher(path)).matches() && method.equals("GET")) {
            gif(ex, m.group(1), m.group(2));
        } else if ((path.equals("/helpdesk") || path.equals("/helpdesk/")) && method.equals("GET")) {
            helpdeskIndex(ex);
        } else if ((m = ARTICLE.matcher(path)).matches() && method.equals("GET")) {
            article(ex, m.group(1), m.group(2));
        } else if ((m = OPERATOR.matcher(path)).matches()) {
            operator(ex, method, m.group(1), m.group(2));
        } else {
            throw new Failure(404, "not_found");
        }
    }

    // ---- settings ----

    private void settings(HttpExchange ex, String websiteId, String what) throws IOException, Failure {
        Website website = stand.websites.get(websiteId);
        if (website == null) {
            throw new Failure(404, "website_not_found");
        }
        stand.lastWebsiteId = websiteId;
        if (what.equals("prelude")) {
            String socket = stand.socketUrl();
            json(ex, 200, Json.obj("socket", true, "buster", website.buster,
                    "endpoints", Json.obj("socket", Json.obj("client", socket, "stream", socket))));
        } else {
            json(ex, 200, website.settingsPayload());
        }
    }

    // ---- uploads ----

    private void upload(HttpExchange ex, String key) throws IOException, Failure {
        StandInServer.Upload upload = stand.uploads.get(key);
        if (upload == null) {
            throw new Failure(404, "upload_not_found");
        }
        byte[] body = readBody(ex.getRequestBody(), StandInServer.UPLOAD_SIZE_LIMIT);
        if (body == null) {
            throw new Failure(413, "file_too_large");
        }
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        upload.contentType = contentType != null && !contentType.isEmpty() ? contentType : upload.type;
        upload.body = body;
        send(ex, 200, "text/plain", new byte[0]);
    }

    private void file(HttpExchange ex, String key, String name) throws IOException, Failure {
        StandInServer.Upload upload = stand.uploads.get(key);
        byte[] body = upload != null ? upload.body : null;
        if (body == null || !upload.name.equals(name)) {
            throw new Failure(404, "file_not_found");
        }
        send(ex, 200, upload.contentType, body);
    }

    /** The body, or null when it is longer than the limit. */
    private static byte[] readBody(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            if (out.size() > limit) {
                return null;
            }
        }
        return out.toByteArray();
    }

    // ---- GIFs ----

    private void gif(HttpExchange ex, String kind, String name) throws IOException, Failure {
        int rgb;
        if (kind.equals("animations")) {
            JsonObject animation = null;
            for (JsonElement e : stand.animations) {
                if (name.equals(Json.string(e.getAsJsonObject(), "name"))) {
                    animation = e.getAsJsonObject();
                }
            }
            if (animation == null) {
                throw new Failure(404, "animation_not_found");
            }
            rgb = Integer.parseInt(Json.string(animation, "color").replace("#", ""), 16);
        } else {
            rgb = name.hashCode() & 0x7f7f7f; // a darkish colour that stays the same for a name
        }
        send(ex, 200, "image/gif", solidGif(rgb, 32, 32));
    }

    /**
     * A GIF89a of one colour. The pixel data is LZW with 2-bit codes; a clear code after every
     * two pixels keeps every code 3 bits wide, so no dictionary bookkeeping is needed.
     */
    static byte[] solidGif(int rgb, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes(StandardCharsets.US_ASCII));
        writeShort(out, width);
        writeShort(out, height);
        out.write(0x80); // global colour table of 2 entries
        out.write(0);    // background colour index
        out.write(0);    // pixel aspect ratio
        out.write((rgb >> 16) & 0xff);
        out.write((rgb >> 8) & 0xff);
        out.write(rgb & 0xff);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0x2c); // image descriptor
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, width);
        writeShort(out, height);
        out.write(0);    // no local colour table, not interlaced
        out.write(2);    // LZW minimum code size: clear = 4, end = 5

        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        int bits = 0;
        int bitCount = 0;
        int pixels = width * height;
        for (int i = 0; i <= pixels; i++) {
            int code;
            if (i == pixels) {
                code = 5;                 // end of information
            } else if (i % 2 == 0) {
                bits |= 4 << bitCount;    // clear code before each pair
                bitCount += 3;
                code = 0;                 // colour index 0
            } else {
                code = 0;
            }
            bits |= code << bitCount;
            bitCount += 3;
            while (bitCount >= 8) {
                codes.write(bits & 0xff);
                bits >>>= 8;
                bitCount -= 8;
            }
        }
        if (bitCount > 0) {
            codes.write(bits & 0xff);
        }
        byte[] data = codes.toByteArray();
        for (int offset = 0; offset < data.length; offset += 255) {
            int size = Math.min(255, data.length - offset);
            out.write(size);
            out.write(data, offset, size);
        }
        out.write(0);    // end of image data
        out.write(0x3b); // trailer
        return out.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    // ---- helpdesk pages ----

    private void helpdeskIndex(HttpExchange ex) throws IOException {
        StringBuilder body = new StringBuilder("<h1>Help center</h1><ul>");
        for (JsonElement e : stand.articles) {
            JsonObject a = e.getAsJsonObject();
            body.append("<li><a href=\"/helpdesk/").append(html(Json.string(a, "locale"))).append("/article/")
                    .append(html(Json.string(a, "slug"))).append("/\">").append(html(Json.string(a, "title")))
                    .append("</a></li>");
        }
        page(ex, 200, "Help center", body.append("</ul>").toString());
    }

    private void article(HttpExchange ex, String locale, String slug) throws IOException, Failure {
        for (JsonElement e : stand.articles) {
            JsonObject a = e.getAsJsonObject();
            if (slug.equals(Json.string(a, "slug")) && locale.equalsIgnoreCase(Json.string(a, "locale"))) {
                StringBuilder body = new StringBuilder();
                body.append("<p><small>").append(html(Json.string(a, "category"))).append("</small></p>");
                body.append("<h1>").append(html(Json.string(a, "title"))).append("</h1>");
                String text = Json.string(a, "text");
                for (String paragraph : (text != null ? text : "").split("\n\n")) {
                    body.append("<p>").append(html(paragraph)).append("</p>");
                }
                page(ex, 200, Json.string(a, "title"), body.toString());
                return;
            }
        }
        throw new Failure(404, "article_not_found");
    }

    private static void page(HttpExchange ex, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>"
                + html(title) + "</title></head><body>" + body + "</body></html>";
        send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- operator API ----

    private void operator(HttpExchange ex, String method, String sessionId, String action)
            throws IOException, Failure {
        if (sessionId == null) {
            requireMethod(method, "GET");
            JsonArray list = new JsonArray();
            for (Session s : stand.sessionList()) {
                synchronized (s) {
                    list.add(Json.obj("session_id", s.id, "website_id", s.websiteId, "created", s.created,
                            "last_active", s.lastActive, "connected", stand.connectedClients(s.id)));
                }
            }
            json(ex, 200, list);
            return;
        }
        Session session = stand.session(sessionId);
        if (session == null) {
            throw new Failure(404, "session_not_found");
        }
        if (action == null) {
            requireMethod(method, "GET");
            JsonObject view;
            synchronized (session) {
                view = session.operatorView();
            }
            json(ex, 200, view);
            return;
        }
        requireMethod(method, "POST");
        JsonObject body = Json.asObject(Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        long now = System.currentTimeMillis();
        switch (action) {
            case "message": {
                String type = Json.string(body, "type");
                JsonElement content = body.get("content");
                if (content == null || content.isJsonNull()) {
                    throw new Failure(400, "content_required");
                }
                json(ex, 200, stand.sendOperatorMessage(session, type != null ? type : "text", content, body.get("preview")));
                return;
            }
            case "typing": {
                JsonObject compose = Json.obj("type", Json.bool(body, "typing", true) ? "start" : "stop",
                        "timestamp", now);
                synchronized (session) {
                    session.operatorTyping = compose;
                }
                stand.emit(session.id, "message:compose:received", compose);
                json(ex, 200, compose);
                return;
            }
            case "read": {
                JsonArray fingerprints = new JsonArray();
                synchronized (session) {
                    for (JsonObject message : session.messages.values()) {
                        Long fingerprint = Json.number(message, "fingerprint");
                        if ("visitor".equals(Json.string(message, "from")) && session.readByOperator.add(fingerprint)) {
                            message.addProperty("read", true);
                            fingerprints.add(fingerprint);
                        }
                    }
                }
                JsonObject payload = Json.obj("fingerprints", fingerprints);
                stand.emit(session.id, "message:acknowledge:read:send", payload);
                json(ex, 200, payload);
                return;
            }
            case "edit": {
                Long fingerprint = Json.number(body, "fingerprint");
                JsonElement content = body.get("content");
                if (fingerprint == null || content == null) {
                    throw new Failure(400, "fingerprint_and_content_required");
                }
                synchronized (session) {
                    JsonObject stored = session.messages.get(fingerprint);
                    if (stored == null) {
                        throw new Failure(404, "message_not_found");
                    }
                    stored.add("content", content.deepCopy());
                    session.operatorEdits.add(Json.obj("fingerprint", fingerprint, "content", content, "timestamp", now));
                }
                JsonObject payload = Json.obj("fingerprint", fingerprint, "content", content);
                stand.emit(session.id, "message:updated", payload);
                json(ex, 200, payload);
                return;
            }
            case "remove": {
                Long fingerprint = Json.number(body, "fingerprint");
                if (fingerprint == null) {
                    throw new Failure(400, "fingerprint_required");
                }
                synchronized (session) {
                    JsonObject stored = session.messages.remove(fingerprint);
                    if (stored == null) {
                        throw new Failure(404, "message_not_found");
                    }
                    session.undelivered.remove(fingerprint);
                    session.removed.add(Json.obj("fingerprint", fingerprint, "message", stored, "timestamp", now));
                }
                JsonObject payload = Json.obj("fingerprint", fingerprint);
                stand.emit(session.id, "message:removed", payload);
                json(ex, 200, payload);
                return;
            }
            case "feedback":
            case "purge": {
                String event = action.equals("feedback") ? "session:request:feedback" : "session:request:purge";
                synchronized (session) {
                    session.operatorRequests.add(Json.obj("event", event, "timestamp", now));
                    if (action.equals("purge")) {
                        session.purged = true;
                    }
                }
                stand.emit(session.id, event, new JsonObject());
                json(ex, 200, Json.obj("sent", event));
                return;
            }
            case "availability": {
                boolean available = Json.bool(body, "available", true);
                stand.websiteOf(session).setOnline(available);
                stand.emitToWebsite(session.websiteId, "website:users:available", available);
                json(ex, 200, Json.obj("website_id", session.websiteId, "available", available));
                return;
            }
            default:
                throw new Failure(404, "unknown_action");
        }
    }

    private static void requireMethod(String method, String expected) throws Failure {
        if (!method.equals(expected)) {
            throw new Failure(405, "method_not_allowed");
        }
    }

    // ---- responses ----

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.PRETTY.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

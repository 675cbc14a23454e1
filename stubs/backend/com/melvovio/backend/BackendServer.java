// Backend replacement stand-in: the app's HTTP backend on 127.0.0.1, used by the start runner and the tests.
package com.melvovio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the endpoints the app posts to (form parameters in, JSON out) from a data file that is read once at
 * start (system property backend.data, else stubs/data/app6274.json under system property stubs.dir or
 * ./stubs) and then kept, and changed, in memory.
 * Tables of the data file are sent by getApp (rows without eventid) and getEvent (rows of that event);
 * the keys in PRIVATE are the backend's own tables and are never sent that way.
 */
public class BackendServer {
    private static final String SALT = "SALT_PLACEHOLDER";
    private static final List<String> PRIVATE = Arrays.asList("users", "localizations", "messages", "socialposts", "pushdevices");

    private final HttpServer server;
    private final Map<String, Object> data;
    private final List<String> requests = new ArrayList<String>();
    private final List<Map<String, String>> analyticsLog = new ArrayList<Map<String, String>>();
    private final Map<String, Map<String, String>> sessions = new LinkedHashMap<String, Map<String, String>>();

    @SuppressWarnings("unchecked")
    private BackendServer(int port) throws IOException {
        String name = System.getProperty("backend.data");
        File file = name != null ? new File(name)
                : new File(System.getProperty("stubs.dir", "stubs"), "data/app6274.json");
        data = (Map<String, Object>) new Json(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).value();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The endpoint names received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** The parameters of each analytics log call, in order. */
    public synchronized List<Map<String, String>> analyticsLog() {
        return new ArrayList<Map<String, String>>(analyticsLog);
    }

    private void serve(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring(1);
        if (endpoint.startsWith("img/") && endpoint.endsWith(".png")) {
            byte[] png = png(endpoint.substring(4, endpoint.length() - 4));
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.getResponseBody().close();
            return;
        }
        Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);

        Object reply;
        synchronized (this) {
            requests.add(endpoint);
            reply = answer(endpoint, p);
        }
        int status = 200;
        if (reply == null) {
            status = 404;
            reply = obj("error", "unknown endpoint");
        }
        boolean html = reply instanceof String;
        StringBuilder json = new StringBuilder();
        if (html)
            json.append(reply);
        else
            Json.write(reply, json);
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream body = ex.getResponseBody();
        body.write(out);
        body.close();
    }

    private Object answer(String endpoint, Map<String, List<String>> p) {
        switch (endpoint) {
            case "getApp":
                return appData(p, null);
            case "getEvent":
                return appData(p, last(p, "eventid"));
            case "home": {
                // an event's home-screen page (events.homescreenurl), a GET with eventid
                Map<String, Object> event = find("events", "id", last(p, "eventid"));
                return event == null ? null : "<html><body><h1>" + event.get("name") + "</h1><p>"
                        + event.get("description") + "</p></body></html>";
            }
            case "getApplocalizations":
                return localizations(p);
            case "getMessages": {
                List<Object> rows = new ArrayList<Object>();
                for (Map<String, Object> row : table("messages"))
                    if (String.valueOf(row.get("recipientuserid")).equals(last(p, "userid")))
                        rows.add(row);
                return obj("messages", rows);
            }
            case "1.0/analyticsservice/startSession": {
                String id = String.valueOf(sessions.size() + 1);
                sessions.put(id, single(p));
                return obj("sessionid", id);
            }
            case "1.0/analyticsservice/log":
                analyticsLog.add(single(p));
                return obj("status", "ok");
            case "1.0/analyticsservice/isInGeofence":
                return obj("status", "ok");
            // news, social feeds, messages, profile and push (news module)
            case "getNews/complete":
                return obj("data", newsFeed(last(p, "eventid")));
            case "twitter/search":
            case "instagram/search":
                return obj("results", socialResults(endpoint.substring(0, endpoint.indexOf('/')), last(p, "eventid")));
            case "getFacebook": {
                StringBuilder graph = new StringBuilder();
                Json.write(obj("data", socialResults("facebook", last(p, "id"))), graph);
                Map<String, Object> reply = obj("0", obj("json", graph.toString()));
                reply.put("hash", md5(graph.toString()));
                return reply;
            }
            case "activatePushAndroid": {
                if (!md5("tcadm" + last(p, "appid")).equals(last(p, "key")))
                    return obj("status", "403");
                table("pushdevices").remove(find("pushdevices", "deviceid", last(p, "deviceid")));
                table("pushdevices").add(new LinkedHashMap<String, Object>(single(p)));
                return obj("status", "200");
            }
            case "disablePush":
                return obj("status", table("pushdevices").remove(find("pushdevices", "deviceid", last(p, "deviceid"))) ? "200" : "404");
            case "updateMetavalues":
                return updateMetavalues(last(p, "userid"), last(p, "metavalues"));
            default:
                return null;
        }
    }

    // news module helpers
    /** getNews/complete: the event's news rows and social posts as feed items, dates in GMT ("yyyy-MM-dd HH:mm:ss"). */
    private List<Object> newsFeed(String eventid) {
        List<Object> items = new ArrayList<Object>();
        for (Map<String, Object> row : table("news"))
            if (String.valueOf(eventid).equals(row.get("eventid"))) {
                String gmt = java.time.LocalDateTime.parse(String.valueOf(row.get("datum")).replace(' ', 'T'))
                        .atZone(java.time.ZoneId.of("Europe/Brussels")).withZoneSameInstant(java.time.ZoneOffset.UTC)
                        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                items.add(feedItem(row.get("id"), gmt, row.get("title"), row.get("txt"), row.get("image"), "news", row.get("url"), "", ""));
            }
        for (Map<String, Object> post : table("socialposts"))
            if (String.valueOf(eventid).equals(post.get("eventid")))
                items.add(feedItem(post.get("id"), post.get("date"), post.get("text"), post.get("text"), post.get("image"),
                        post.get("source"), post.get("link"), post.get("author"), post.get("authorimage")));
        return items;
    }

    private static Map<String, Object> feedItem(Object id, Object date, Object title, Object content, Object imageurl, Object source,
            Object url, Object authorName, Object authorImage) {
        Map<String, Object> m = obj("id", id);
        Object[] values = {date, title, content, imageurl, source, url, authorName, authorImage};
        String[] keys = {"date", "title", "content", "imageurl", "source", "url", "authorName", "authorImage"};
        for (int i = 0; i < keys.length; i++)
            m.put(keys[i], values[i]);
        return m;
    }

    /** The event's posts of one source in that source's own format: search results (twitter, instagram) or Graph feed items (facebook). */
    private List<Object> socialResults(String source, String eventid) {
        List<Object> results = new ArrayList<Object>();
        for (Map<String, Object> post : table("socialposts")) {
            if (!source.equals(post.get("source")) || !String.valueOf(eventid).equals(post.get("eventid")))
                continue;
            java.time.ZonedDateTime date = java.time.LocalDateTime.parse(String.valueOf(post.get("date")).replace(' ', 'T')).atZone(java.time.ZoneOffset.UTC);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            if (source.equals("twitter")) {
                m.put("id", post.get("id"));
                m.put("profile_image_url", post.get("authorimage"));
                m.put("text", post.get("text"));
                m.put("from_user", post.get("author"));
                m.put("created_at", date.format(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME));
            } else if (source.equals("instagram")) {
                m.put("url", post.get("image"));
                m.put("username", post.get("author"));
                m.put("profilepictureurl", post.get("authorimage"));
                m.put("date", String.valueOf(date.toEpochSecond()));
                m.put("caption", post.get("text"));
            } else {
                m.put("id", post.get("id"));
                m.put("type", post.get("type"));
                m.put("link", post.get("link"));
                m.put("created_time", date.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")));
                Map<String, Object> from = obj("id", post.get("authorid"));
                from.put("name", post.get("author"));
                m.put("from", from);
                m.put("message", post.get("text"));
                m.put("full_picture", post.get("image"));
                m.put("picture", post.get("image"));
                m.put("name", post.get("title"));
                m.put("description", post.get("text"));
                m.put("source", post.get("link"));
            }
            results.add(m);
        }
        return results;
    }

    /** Stores the user's attendee values ([{metaid, value}]) in metavalues, so the next getEvent sends them. */
    @SuppressWarnings("unchecked")
    private Object updateMetavalues(String userid, String json) {
        Map<String, Object> user = find("users", "userid", userid);
        if (user == null || json == null)
            return obj("status", "404");
        for (Object o : (List<Object>) new Json(json).value()) {
            Map<String, Object> value = (Map<String, Object>) o;
            Map<String, Object> meta = find("tc_metadata", "id", String.valueOf(value.get("metaid")));
            Map<String, Object> row = null;
            for (Map<String, Object> r : table("metavalues"))
                if (r.get("metaId").equals(value.get("metaid")) && r.get("parentId").equals(user.get("attendeeid")))
                    row = r;
            if (row == null) {
                row = obj("id", "mv" + value.get("metaid") + "_" + user.get("attendeeid"));
                row.put("eventid", meta == null ? null : meta.get("eventid"));
                row.put("metaId", value.get("metaid"));
                row.put("parentType", "attendees");
                row.put("parentId", user.get("attendeeid"));
                row.put("type", "checkbox");
                row.put("name", meta == null ? null : meta.get("name"));
                table("metavalues").add(row);
            }
            row.put("value", value.get("value"));
        }
        return obj("status", "200");
    }

    /** getApp (eventid null) and getEvent: keys in the order timestamp, tables (or error), checklogin, message, settings. */
    private Map<String, Object> appData(Map<String, List<String>> p, String eventid) {
        Map<String, Object> app = find("app", "id", last(p, "appid"));
        Map<String, Object> event = eventid == null ? null : find("events", "id", eventid);
        if (app == null || eventid != null && event == null)
            return obj("error", app == null ? "unknown app" : "unknown event");

        Map<String, Object> user = user(p);
        boolean loginRequired = "1".equals(app.get("loginrequired"));
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        if (user != null || !loginRequired) {
            if (event != null && "1".equals(event.get("protected")) && user == null) {
                reply.put("error", "User has no access to this event");
            } else {
                Object timestamp = (event != null ? event : app).get("timestamp");
                reply.put("timestamp", timestamp);
                // getApp with the current timestamp: nothing changed. getEvent always sends the event, because
                // the app's getApp handling clears the event tables.
                if (event != null || !String.valueOf(timestamp).equals(last(p, "timestamp")))
                    addTables(reply, eventid);
            }
        }
        if (p.containsKey("login"))
            reply.put("checklogin", user == null ? obj("message", "NOT OK") : checklogin(user));
        if (loginRequired)
            reply.put("message", user == null ? "NOT OK" : "OK");
        if (loginRequired && app.containsKey("pincodes"))
            reply.put("settings", obj("pincodes", app.get("pincodes")));
        return reply;
    }

    /** Every shared table's rows without eventid (eventid null), or the rows of that event and its events row. */
    private void addTables(Map<String, Object> reply, String eventid) {
        for (String name : data.keySet()) {
            if (PRIVATE.contains(name))
                continue;
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> row : table(name)) {
                boolean keep = eventid == null ? !row.containsKey("eventid")
                        : eventid.equals(row.get("eventid")) || name.equals("events") && eventid.equals(row.get("id"));
                if (keep)
                    rows.add(row);
            }
            if (!rows.isEmpty())
                reply.put(name, rows);
        }
    }

    private Map<String, Object> checklogin(Map<String, Object> user) {
        Map<String, Object> settings = new LinkedHashMap<String, Object>();
        for (String key : new String[] {"userid", "attendeeid", "leadformid", "permissions", "externaluserid", "role"})
            settings.put(key, user.get(key));
        Map<String, Object> result = obj("settings", settings);
        result.put("message", "OK");
        return result;
    }

    /** The user whose login was sent with hash == md5(login + currenttimestamp + md5(password + salt) + salt), or null. */
    private Map<String, Object> user(Map<String, List<String>> p) {
        Map<String, Object> user = find("users", "login", last(p, "login"));
        if (user == null)
            return null;
        String passhash = md5(user.get("password") + SALT);
        // a request may carry the credentials twice (Internet.requestInputstream adds its own set)
        for (String hash : values(p, "hash"))
            for (String time : values(p, "currenttimestamp"))
                if (hash.equalsIgnoreCase(md5(user.get("login") + time + passhash + SALT)))
                    return user;
        return null;
    }

    private Object localizations(Map<String, List<String>> p) {
        if (find("app", "id", last(p, "appid")) == null)
            return obj("error", "unknown app");
        String since = last(p, "lastsynctimestamp") == null ? "" : last(p, "lastsynctimestamp");
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> row : table("localizations"))
            if (String.valueOf(row.get("language_id")).equals(last(p, "lang"))
                    && String.valueOf(row.get("timestampupdated")).compareTo(since) > 0)
                rows.add(row);
        return obj("data", obj("localization", rows));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> table(String name) {
        if (!data.containsKey(name))
            data.put(name, new ArrayList<Object>());
        return (List<Map<String, Object>>) data.get(name);
    }

    private Map<String, Object> find(String table, String key, String value) {
        for (Map<String, Object> row : table(table))
            if (value != null && value.equals(row.get(key)))
                return row;
        return null;
    }

    private static Map<String, Object> obj(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    private static List<String> values(Map<String, List<String>> p, String key) {
        return p.containsKey(key) ? p.get(key) : new ArrayList<String>();
    }

    /** The last value sent for key: getEvent requests carry the app timestamp first and the event timestamp last. */
    private static String last(Map<String, List<String>> p, String key) {
        List<String> v = values(p, key);
        return v.isEmpty() ? null : v.get(v.size() - 1);
    }

    private static Map<String, String> single(Map<String, List<String>> p) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String key : p.keySet())
            m.put(key, last(p, key));
        return m;
    }

    private static void parseForm(String s, Map<String, List<String>> p) throws IOException {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!p.containsKey(key))
                p.put(key, new ArrayList<String>());
            p.get(key).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * GET img/<name>.png: a solid PNG, its colour a "_<rrggbb>_" in the name (else taken from the name's hash), sized by
     * a "<w>x<h>" in the name (else 64x64).
     */
    static byte[] png(String name) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)x(\\d+)").matcher(name);
        boolean sized = m.find();
        int w = sized ? Integer.parseInt(m.group(1)) : 64, h = sized ? Integer.parseInt(m.group(2)) : 64;
        java.util.regex.Matcher c = java.util.regex.Pattern.compile("_([0-9A-Fa-f]{6})_").matcher(name);
        int rgb = c.find() ? Integer.parseInt(c.group(1), 16) : name.hashCode() & 0x7f7f7f;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z)) {
            raw.writeTo(d);
        }
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Minimal JSON: objects become LinkedHashMaps, arrays Lists, strings, numbers and true/false Strings, null null. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skipSpace();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                skipSpace();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    i++; // ':'
                    m.put(key, value());
                    skipSpace();
                } while (s.charAt(i++) == ',');
                return m;
            } else if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                i++;
                skipSpace();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (s.charAt(i++) == ',');
                return list;
            } else if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
                i++;
            String literal = s.substring(start, i);
            return literal.equals("null") ? null : literal;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++; // opening quote
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void skipSpace() {
            while (Character.isWhitespace(s.charAt(i)))
                i++;
        }

        static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(o, b);
                    sep = ",";
                }
                b.append(']');
            } else if (v == null) {
                b.append("null");
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\')
                        b.append('\\').append(c);
                    else if (c < 0x20)
                        b.append(String.format("\\u%04x", (int) c));
                    else
                        b.append(c);
                }
                b.append('"');
            }
        }
    }
}

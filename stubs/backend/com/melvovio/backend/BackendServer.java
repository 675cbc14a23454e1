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
    private static final List<String> PRIVATE = Arrays.asList("users", "localizations", "messages", "personalprogramme", "usernotes");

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
            // conference bag, favourites, personal programme and notes (issue 9)
            case "personalprogram/search":
                return programme(p);
            case "personalprogram/remove": {
                String table = "catalog".equals(last(p, "type")) ? "catalog" : last(p, "type") + "s";
                int removed = 0;
                for (Map<String, Object> row : new ArrayList<Map<String, Object>>(table("personalprogramme")))
                    if (ownRow(row, p) && table.equals(row.get("table")) && String.valueOf(last(p, "id")).equals(row.get("tableid")))
                        removed += table("personalprogramme").remove(row) ? 1 : 0;
                return status(removed);
            }
            case "addToPersonalProgramme":
            case "addToPersonalProgrammeWithConfId": {
                boolean confId = endpoint.endsWith("WithConfId");
                Map<String, Object> row = favourite(p, confId, true);
                if (row == null)
                    return obj("status", "401");
                if (confId)
                    for (String key : new String[] {"meetingpoint", "datetime", "message"})
                        row.put(key, last(p, key));
                Map<String, Object> reply = status(1);
                reply.put("ic_meetingpoint", row.get("meetingpoint") == null ? "" : row.get("meetingpoint"));
                reply.put("ic_notesid", table("personalprogramme").indexOf(row) + 1);
                return reply;
            }
            case "deleteFromPersonalProgramme":
            case "deleteFromPersonalProgrammeWithConfId": {
                Map<String, Object> row = favourite(p, endpoint.endsWith("WithConfId"), false);
                return row == null ? obj("status", "401") : status(table("personalprogramme").remove(row) ? 1 : 0);
            }
            case "addNote": {
                Map<String, Object> note = find("usernotes", "guid", last(p, "guid"));
                if (note == null)
                    table("usernotes").add(note = new LinkedHashMap<String, Object>());
                for (String key : new String[] {"appid", "userid", "email", "eventid", "venueid", "guid", "object", "objectid", "title", "message"})
                    note.put(key, last(p, key));
                return status(1);
            }
            case "getNotes": {
                List<Object> rows = new ArrayList<Object>();
                for (Map<String, Object> note : table("usernotes"))
                    if (String.valueOf(note.get("userid")).equals(last(p, "userid")) && String.valueOf(note.get("appid")).equals(last(p, "appid")))
                        rows.add(note);
                Map<String, Object> reply = status(rows.size());
                reply.put("notes", rows);
                return reply;
            }
            case "sendNote": {
                // the notes would be mailed to the address sent; the reply counts them
                List<?> notes = (List<?>) new Json(last(p, "notes")).value();
                return String.valueOf(last(p, "email")).contains("@") ? status(notes.size()) : obj("status", "400");
            }
            case "removeNote":
                return status(table("usernotes").remove(find("usernotes", "guid", last(p, "guid"))) ? 1 : 0);
            default:
                return null;
        }
    }

    // conference bag, favourites, personal programme and notes (issue 9): table personalprogramme holds each
    // saved item {email or attendeeid, eventid, table, tableid, origin, meetingstatus...}, usernotes the notes

    private static Map<String, Object> status(int count) {
        Map<String, Object> reply = obj("status", "200");
        reply.put("count", count);
        return reply;
    }

    /** A saved item of the request's event that belongs to its attendee or its e-mail. */
    private static boolean ownRow(Map<String, Object> row, Map<String, List<String>> p) {
        String attendeeid = last(p, "attendeeid"), email = last(p, "email");
        return String.valueOf(last(p, "eventid")).equals(row.get("eventid"))
                && (attendeeid != null && !attendeeid.isEmpty() && attendeeid.equals(row.get("attendeeid"))
                || email != null && !email.isEmpty() && email.equals(row.get("email")));
    }

    /** The event's saved items of the attendee and e-mail as persprog rows (attendeeid: the owner, as the app reads it). */
    private Map<String, Object> programme(Map<String, List<String>> p) {
        String[] columns = {"sessions", "sessionid", "exhibitors", "exhibitorsid", "catalog", "catalogid", "speakers", "speakerid"};
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> row : table("personalprogramme")) {
            for (int i = 0; i < columns.length; i += 2) {
                if (!ownRow(row, p) || !columns[i].equals(row.get("table")))
                    continue;
                Map<String, Object> item = obj("id", String.valueOf(table("personalprogramme").indexOf(row) + 1));
                item.put("eventid", row.get("eventid"));
                item.put("origin", row.get("origin"));
                item.put(columns[i + 1], row.get("tableid"));
                item.put("attendeeid", last(p, "attendeeid"));
                item.put("meetingstatus", row.get("meetingstatus"));
                rows.add(item);
            }
        }
        Map<String, Object> reply = status(rows.size());
        reply.put("data", rows);
        return reply;
    }

    /**
     * The saved item that an add or delete names by e-mail, event, table and item id (tableid, or id for the
     * ...WithConfId calls); an add stores it when it is new. Null when the key is not md5("tcadm" + id + table).
     */
    private Map<String, Object> favourite(Map<String, List<String>> p, boolean confId, boolean add) {
        String table = last(p, "table"), tableid = last(p, confId ? "id" : "tableid");
        if (!md5("tcadm" + last(p, "id") + table).equalsIgnoreCase(String.valueOf(last(p, "key"))))
            return null;
        for (Map<String, Object> row : table("personalprogramme"))
            if (String.valueOf(last(p, "email")).equals(row.get("email")) && String.valueOf(last(p, "eventid")).equals(row.get("eventid"))
                    && String.valueOf(table).equals(row.get("table")) && String.valueOf(tableid).equals(row.get("tableid")))
                return row;
        Map<String, Object> row = obj("email", last(p, "email"));
        row.put("eventid", last(p, "eventid"));
        row.put("table", table);
        row.put("tableid", tableid);
        row.put("origin", confId ? "confbag" : last(p, "type"));
        if (add)
            table("personalprogramme").add(row);
        return row;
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

    /** GET img/<name>.png: a solid PNG, its colour taken from the name's hash, sized by a "<w>x<h>" in the name (else 64x64). */
    static byte[] png(String name) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)x(\\d+)").matcher(name);
        boolean sized = m.find();
        int w = sized ? Integer.parseInt(m.group(1)) : 64, h = sized ? Integer.parseInt(m.group(2)) : 64;
        int rgb = name.hashCode() & 0x7f7f7f;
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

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

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Answers the endpoints the app posts to (form parameters in, JSON out) from a data file that is read once at
 * start (system property backend.data, else stubs/data/app6274.json under system property stubs.dir or
 * ./stubs) and then kept, and changed, in memory.
 * Tables of the data file are sent by getApp (rows without eventid) and getEvent (rows of that event);
 * the keys in PRIVATE are the backend's own tables and are never sent that way.
 */
public class BackendServer {
    private static final String SALT = "SALT_PLACEHOLDER";
    private static final List<String> PRIVATE = Arrays.asList("users", "localizations", "messages",
            "messengersettings", "chatmessages", "callbacks", "geofencevisits", "feedposts", "registrants",
            "leads", "leadmails", "formsubmissions", "photouploads", "scavengerhuntfinds", "socialposts", "pushdevices",
            "personalprogramme", "usernotes");
    /** The chat WebSocket's loopback port (the app's R.string.chat_url). */
    public static final int CHAT_PORT = 18081;

    private final HttpServer server;
    private final java.net.ServerSocket front;
    private final ChatSocket chat = new ChatSocket();
    private final Map<String, Object> data;
    private final List<String> requests = new ArrayList<String>();
    private final List<Map<String, String>> analyticsLog = new ArrayList<Map<String, String>>();
    private final Map<String, Map<String, String>> sessions = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    /** When set, an upload (stream POST) loses its connection before any answer. */
    public volatile boolean dropUploads;

    @SuppressWarnings("unchecked")
    private BackendServer(int port) throws IOException {
        String name = System.getProperty("backend.data");
        File file = name != null ? new File(name)
                : new File(System.getProperty("stubs.dir", "stubs"), "data/app6274.json");
        data = (Map<String, Object>) new Json(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).value();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        front = new java.net.ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        daemon(backend::accept);
        backend.chat.start();
        return backend;
    }

    public int port() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        try {
            chat.stop(1000);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Hands each connection of the port to the HTTP server, but closes a TLS handshake (first byte 0x16) at once: the app
     * asks for Facebook images over https (NewsFeedFragment rewrites their URLs), and the HTTP server would wait for its
     * request line, holding the caller and every later request.
     */
    private void accept() {
        while (true) {
            final java.net.Socket client;
            try {
                client = front.accept();
            } catch (IOException closed) {
                return;
            }
            daemon(() -> {
                try (java.net.Socket c = client; java.net.Socket s = new java.net.Socket("127.0.0.1", server.getAddress().getPort())) {
                    int first = c.getInputStream().read();
                    if (first < 0 || first == 0x16)
                        return;
                    s.getOutputStream().write(first);
                    Thread back = daemon(() -> pipe(s, c));
                    pipe(c, s);
                    back.join();
                } catch (IOException | InterruptedException ignored) {
                }
            });
        }
    }

    private static void pipe(java.net.Socket from, java.net.Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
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
        if (endpoint.startsWith("stream/")) {
            stream(ex, endpoint);
            return;
        }
        if (endpoint.startsWith("photoupload/")) {
            photoUpload(ex, endpoint);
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
                return geofenceVisit(p);
            // tcanalytics messenger: settings per bundle, call, callback, chat
            case "0.1/messagingservice/getSettings":
            case "0.1/messagingservice/startCall": {
                Map<String, Object> settings = find("messengersettings", "bundle", last(p, "bundle"));
                if (settings == null)
                    return obj("error", "unknown bundle");
                return endpoint.endsWith("getSettings") ? obj("settings", settings) : obj("tel", "tel:" + settings.get("tel"));
            }
            case "0.1/messagingservice/addCallback":
                table("callbacks").add(new LinkedHashMap<String, Object>(single(p)));
                return obj("status", "ok");
            case "0.1/messagingservice/getChatForDevice": {
                List<Object> rows = new ArrayList<Object>();
                for (Map<String, Object> row : table("chatmessages"))
                    if (row.get("bundle").equals(last(p, "bundle")) && row.get("deviceid").equals(last(p, "deviceid")))
                        rows.add(row);
                return obj("messages", rows);
            }
            case "0.1/messagingservice/sendToServer":
                if (last(p, "bundle") == null || last(p, "from_deviceid") == null || last(p, "message") == null)
                    return obj("error", "bundle, from_deviceid and message are needed");
                addChatMessage(last(p, "bundle"), last(p, "from_deviceid"), last(p, "from_deviceid"), last(p, "message"));
                return obj("status", "ok");
            // activity feed (module 94): posts, comments and social posts in table feedposts, likes as each post's likedby
            case "activity/getPosts":
                return feedPosts(p, true);
            case "getSocialmedia/complete":
                return feedPosts(p, false);
            case "activity/addPost":
                return addPost(p);
            case "activity/addLike":
            case "activity/removeLike":
                return like(p, endpoint.equals("activity/addLike"));
            case "activity/getLeaderBoard":
                return leaderboard(p);
            // lead tracking, registrants and forms
            case "lead/add":
                return addLead(p);
            case "lead/get":
                return getLeads(p);
            case "lead/mail": {
                int count = userLeads(p, false).size();
                if (find("users", "userid", last(p, "userid")) == null || !String.valueOf(last(p, "email")).contains("@"))
                    return obj("status", "400");
                Map<String, Object> mail = new LinkedHashMap<String, Object>(single(p));
                mail.put("leads", String.valueOf(count));
                table("leadmails").add(mail);
                Map<String, Object> reply = obj("status", "200");
                reply.put("data", obj("count", String.valueOf(count)));
                return reply;
            }
            case "leadform/submit":
            case "submitForm": {
                boolean lead = endpoint.startsWith("lead");
                String error = find("forms", "id", last(p, "formid")) == null ? "unknown form"
                        : !String.valueOf(last(p, "fields")).startsWith("[") ? "no fields"
                        : lead && find("users", "userid", last(p, "userid")) == null ? "unknown user" : null;
                if (error != null)
                    return lead ? status("400", error) : "ERROR " + error;
                Map<String, Object> row = new LinkedHashMap<String, Object>(single(p));
                row.put("id", String.valueOf(table("formsubmissions").size() + 1));
                table("formsubmissions").add(row);
                return lead ? status("200", null) : "OK " + row.get("id");
            }
            // attendees, around me, meeting requests
            case "attendees/search":
                return obj("data", obj("attendees", searchAttendees(last(p, "eventid"), last(p, "search"), last(p, "groupids"))));
            case "attendees/get": {
                List<Object> rows = new ArrayList<Object>();
                Map<String, Object> attendee = find("attendees", "id", last(p, "attendeeid"));
                if (attendee != null && attendee.get("eventid").equals(last(p, "eventid")))
                    rows.add(attendee);
                return obj("data", obj("attendees", rows));
            }
            case "aroundme/getAttendees":
                return aroundMe(last(p, "eventid"), last(p, "lat"), last(p, "lon"));
            case "meeting/create":
                return createMeeting(single(p));
            case "meeting/confirm":
            case "meeting/decline":
                return answerMeeting(last(p, "meetingid"), last(p, "userid"), endpoint.endsWith("confirm") ? "accepted" : "declined", last(p, "message"));
            // check-in (module 93) and scavenger hunt
            case "checkin/checkinAttendee":
            case "checkin/checkoutAttendee":
                return addCheckin(p, endpoint.endsWith("checkinAttendee"));
            case "checkin/checkoutAllAttendees":
                return checkoutAll(p);
            case "checkin/delete": {
                Map<String, Object> row = find("checkins", "id", last(p, "id"));
                boolean found = row != null && row.get("attendeeid").equals(last(p, "attendeeid"));
                if (found)
                    table("checkins").remove(row);
                return obj("status", found ? "200" : "404");
            }
            case "scavengerhunt/add": {
                if (find("catalog", "id", last(p, "catalogid")) == null)
                    return "unknown catalog item";
                table("scavengerhuntfinds").add(new LinkedHashMap<String, Object>(single(p)));
                return "succes";
            }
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
            // conference bag, favourites, personal programme and notes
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

    // lead tracking and forms: helpers

    private final Map<String, byte[]> photos = new LinkedHashMap<String, byte[]>();

    /** The rows of a stored table as kept in memory (leads, formsubmissions, ...). */
    public synchronized List<Map<String, Object>> stored(String name) {
        return table(name);
    }

    private static Map<String, Object> status(String status, String error) {
        Map<String, Object> m = obj("status", status);
        if (error != null)
            m.put("error", error);
        return m;
    }

    /** lead/add: the lead is stored for its user (by guid); a code without a "usr" prefix is looked up as a registrant scancode. */
    private Map<String, Object> addLead(Map<String, List<String>> p) {
        String code = String.valueOf(last(p, "leadcode")), eventid = last(p, "eventid");
        if (find("users", "userid", last(p, "userid")) == null || code.isEmpty() || last(p, "guid") == null)
            return status("400", "unknown user or empty code");
        Map<String, Object> registrant = null;
        for (Map<String, Object> r : table("registrants"))
            if (String.valueOf(r.get("eventid")).equals(eventid) && code.replaceFirst("^(usr|USR)", "").equals(r.get("scancode")))
                registrant = r;
        Map<String, Object> lead = find("leads", "guid", last(p, "guid"));
        if (lead == null)
            table("leads").add(lead = new LinkedHashMap<String, Object>());
        lead.putAll(single(p));
        lead.put("scannedcode", code);
        lead.put("scannedregistrantid", registrant == null ? "0" : registrant.get("id"));
        lead.put("isdeleted", "0");
        if (!lead.containsKey("timestampcreated"))
            lead.put("timestampcreated", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        Map<String, Object> data = obj("table", registrant == null ? "other" : "registrant");
        data.put("extra", "");
        if (registrant != null)
            data.put("registrant", registrant);
        Map<String, Object> reply = status("200", null);
        reply.put("data", data);
        return reply;
    }

    /** The event's leads of the user, or of every user when all (an exhibitor admin's lead/get). */
    private List<Map<String, Object>> userLeads(Map<String, List<String>> p, boolean all) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> lead : table("leads"))
            if (String.valueOf(lead.get("eventid")).equals(last(p, "eventid")) && (all || String.valueOf(lead.get("userid")).equals(last(p, "userid"))))
                rows.add(lead);
        return rows;
    }

    /** lead/get: each lead with its scanner (the user who scanned it, id = userid) and its registrant. */
    private Map<String, Object> getLeads(Map<String, List<String>> p) {
        Map<String, Object> user = find("users", "userid", last(p, "userid"));
        if (user == null)
            return status("400", "unknown user");
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> lead : userLeads(p, "exhibitor admin".equals(user.get("role")))) {
            Map<String, Object> row = new LinkedHashMap<String, Object>(lead);
            Map<String, Object> by = find("users", "userid", String.valueOf(lead.get("userid")));
            Map<String, Object> scanner = obj("id", lead.get("userid"));
            scanner.put("userid", lead.get("userid"));
            for (String key : new String[] {"attendeeid", "firstname", "name"})
                if (by != null && by.containsKey(key))
                    scanner.put(key, by.get(key));
            scanner.put("username", by == null ? lead.get("userid") : by.get("login"));
            row.put("scanner", scanner);
            Map<String, Object> registrant = find("registrants", "id", String.valueOf(lead.get("scannedregistrantid")));
            if (registrant != null)
                row.put("registrant", registrant);
            rows.add(row);
        }
        Map<String, Object> reply = status("200", null);
        reply.put("data", rows);
        return reply;
    }

    // conference bag, favourites, personal programme and notes: table personalprogramme holds each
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

    /** POST photoupload/index.php (multipart part "file"): stores the photo, answers its URL; GET photoupload/files/<id>.png serves it. */
    private void photoUpload(HttpExchange ex, String endpoint) throws IOException {
        byte[] body = readAll(ex.getRequestBody()), out;
        String type = "text/plain";
        int status = 200;
        synchronized (this) {
            requests.add(endpoint);
            if (endpoint.startsWith("photoupload/files/")) {
                out = photos.get(endpoint.substring(18).replace(".png", ""));
                type = "image/png";
            } else {
                String text = new String(body, StandardCharsets.ISO_8859_1);
                int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
                int end = text.lastIndexOf("\r\n--");
                out = null;
                if (start > 3 && end > start) {
                    String id = String.valueOf(photos.size() + 1);
                    photos.put(id, Arrays.copyOfRange(body, start, end));
                    table("photouploads").add(obj("id", id));
                    out = ("http://127.0.0.1:" + port() + "/photoupload/files/" + id + ".png").getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        if (out == null) {
            status = 404;
            out = "ERROR no file".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.getResponseBody().close();
    }

    /** checkinAttendee / checkoutAttendee: a record of the attendee under the event or session at the (UTC) timestamp; data.id is its id. */
    private Map<String, Object> addCheckin(Map<String, List<String>> p, boolean ischeckin) {
        String eventid = checkinEventid(last(p, "parenttype"), last(p, "parentid"));
        Map<String, Object> attendee = find("attendees", "id", last(p, "attendeeid"));
        long time = utcMillis(last(p, "timestamp"));
        if (eventid == null || attendee == null || !eventid.equals(attendee.get("eventid")) || time < 0)
            return obj("status", "404");
        Map<String, Object> row = checkinRow(eventid, last(p, "attendeeid"), last(p, "parenttype"), last(p, "parentid"), ischeckin, time);
        Map<String, Object> reply = obj("status", "200");
        reply.put("data", obj("id", row.get("id")));
        return reply;
    }

    /** checkoutAllAttendees: a check-out record at the timestamp for everyone whose latest record under the parent is a check-in. */
    private Map<String, Object> checkoutAll(Map<String, List<String>> p) {
        String type = last(p, "parenttype"), parent = last(p, "parentid");
        String eventid = checkinEventid(type, parent);
        long time = utcMillis(last(p, "timestamp"));
        if (eventid == null || time < 0)
            return obj("status", "404");
        Map<String, Map<String, Object>> latest = new LinkedHashMap<String, Map<String, Object>>();
        for (Map<String, Object> row : table("checkins")) {
            Map<String, Object> before = latest.get(String.valueOf(row.get("attendeeid")));
            if (type.equals(row.get("parenttype")) && parent.equals(row.get("parentid"))
                    && (before == null || Long.parseLong((String) row.get("time")) >= Long.parseLong((String) before.get("time"))))
                latest.put(String.valueOf(row.get("attendeeid")), row);
        }
        for (Map<String, Object> row : latest.values())
            if ("1".equals(row.get("ischeckin")))
                checkinRow(eventid, (String) row.get("attendeeid"), type, parent, false, time);
        return obj("status", "200");
    }

    /** A stored record in the app's checkins columns, with the next numeric id. */
    private Map<String, Object> checkinRow(String eventid, String attendeeid, String type, String parent, boolean ischeckin, long time) {
        long id = 0;
        for (Map<String, Object> row : table("checkins"))
            id = Math.max(id, Long.parseLong((String) row.get("id")));
        Map<String, Object> row = obj("id", String.valueOf(id + 1));
        row.put("eventid", eventid);
        row.put("attendeeid", attendeeid);
        row.put("parenttype", type);
        row.put("parentid", parent);
        row.put("ischeckin", ischeckin ? "1" : "0");
        row.put("time", String.valueOf(time));
        row.put("synced", "1");
        row.put("deleted", "0");
        row.put("server_id", row.get("id"));
        table("checkins").add(row);
        return row;
    }

    /** The event of a check-in parent: the event itself, or the session's event; null when unknown. */
    private String checkinEventid(String parenttype, String parentid) {
        Map<String, Object> parent = find("event".equals(parenttype) ? "events" : "sessions", "id", parentid);
        return parent == null || !"event".equals(parenttype) && !"session".equals(parenttype) ? null
                : (String) parent.get("event".equals(parenttype) ? "id" : "eventid");
    }

    private static long utcMillis(String timestamp) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(timestamp).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The rows of a stored table, as they stand now. */
    public synchronized List<Map<String, Object>> rows(String table) {
        return new ArrayList<Map<String, Object>>(table(table));
    }

    /** The organiser's answer in a device's chat, as the organiser's side of the messenger sends it. */
    public synchronized void organiserMessage(String bundle, String deviceid, String message) {
        addChatMessage(bundle, deviceid, "0", message);
    }

    /** The chat clients connected now. */
    public int chatClients() {
        return chat.getConnections().size();
    }

    /** Stores a chat message (from_userid "0": the organiser) and tells the device's connected chat clients. */
    private void addChatMessage(String bundle, String deviceid, String from, String message) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("bundle", bundle);
        row.put("deviceid", deviceid);
        row.put("from_userid", from);
        row.put("message", message);
        row.put("ctime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
        table("chatmessages").add(row);
        for (WebSocket client : chat.getConnections())
            if (deviceid.equals(client.getAttachment()))
                client.send("newmessage");
    }

    /** Stores a visit for each geofenceid sent, inside when lat/lon lie within the fence's radius (metres); answers the last. */
    private Map<String, Object> geofenceVisit(Map<String, List<String>> p) {
        if (last(p, "lat") == null || last(p, "lon") == null)
            return obj("error", "no location");
        double lat1 = Math.toRadians(Double.parseDouble(last(p, "lat"))), lon1 = Math.toRadians(Double.parseDouble(last(p, "lon")));
        Map<String, Object> reply = obj("error", "unknown geofence");
        for (String id : values(p, "geofenceid")) {
            Map<String, Object> fence = find("geofences", "id", id);
            if (fence == null)
                continue;
            double lat2 = Math.toRadians(Double.parseDouble((String) fence.get("lat"))), lon2 = Math.toRadians(Double.parseDouble((String) fence.get("lon")));
            double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
            boolean inside = 2 * 6371000 * Math.asin(Math.sqrt(a)) <= Double.parseDouble((String) fence.get("radius"));
            Map<String, Object> visit = new LinkedHashMap<String, Object>(single(p));
            visit.put("geofenceid", id);
            visit.put("inside", inside ? "1" : "0");
            table("geofencevisits").add(visit);
            reply = obj("inside", inside ? "1" : "0");
        }
        return reply;
    }

    /** The chat WebSocket: a client sends "taptargetdeviceid=<id>" and is then told of each new message of that device. */
    private static class ChatSocket extends WebSocketServer {
        ChatSocket() {
            super(new InetSocketAddress("127.0.0.1", CHAT_PORT));
            setReuseAddr(true);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (message.startsWith("taptargetdeviceid="))
                conn.setAttachment(message.substring("taptargetdeviceid=".length()));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    // activity feed helpers

    /** The event's own posts (activityfeed true) or social posts, of the scope sent: comments of parentpostid, posts of sessionid, or top-level posts. */
    private Map<String, Object> feedPosts(Map<String, List<String>> p, boolean activityfeed) {
        Map<String, Object> user = user(p);
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> post : table("feedposts"))
            if (activityfeed == "activityfeed".equals(post.get("source")) && String.valueOf(post.get("eventid")).equals(last(p, "eventid"))
                    && String.valueOf(post.get("parentpostid")).equals(String.valueOf(last(p, "parentpostid")))
                    && String.valueOf(post.get("sessionid")).equals(String.valueOf(last(p, "sessionid")))) {
                Map<String, Object> row = new LinkedHashMap<String, Object>(post);
                List<?> likedby = (List<?>) row.remove("likedby");
                int comments = 0;
                for (Map<String, Object> c : table("feedposts"))
                    if (post.get("postid").equals(c.get("parentpostid")))
                        comments++;
                row.put("numberofcomments", String.valueOf(comments));
                row.put("numberoflikes", String.valueOf(likedby.size()));
                row.put("liked", user != null && likedby.contains(user.get("userid")) ? "1" : "0");
                rows.add(row);
            }
        Map<String, Object> reply = obj("status", "200");
        reply.put("data", rows);
        return reply;
    }

    /** Stores a post (a comment with parentpostid) by the signed-in user, its author taken from the user and the attendee row. */
    private Map<String, Object> addPost(Map<String, List<String>> p) {
        Map<String, Object> user = user(p);
        String text = last(p, "text") == null ? "" : last(p, "text").trim();
        if (user == null || text.isEmpty() && last(p, "url") == null)
            return obj("status", user == null ? "401" : "400");
        Map<String, Object> attendee = find("attendees", "id", String.valueOf(user.get("attendeeid")));
        Map<String, Object> author = obj("username", user.get("login"));
        author.put("attendeeid", user.get("attendeeid"));
        for (String key : new String[] {"firstname", "name", "imageurl"})
            author.put(key, attendee == null || attendee.get(key) == null ? "" : attendee.get(key));
        java.text.SimpleDateFormat gmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        Map<String, Object> post = obj("postid", String.valueOf(8001 + table("feedposts").size()));
        post.put("eventid", last(p, "eventid"));
        post.put("sessionid", last(p, "sessionid"));
        post.put("parentpostid", last(p, "parentpostid"));
        post.put("type", last(p, "url") == null ? "text" : "picture");
        post.put("subtype", null);
        post.put("source", "activityfeed");
        post.put("timestampcreated", gmt.format(new java.util.Date()));
        post.put("url", last(p, "url"));
        post.put("text", text);
        post.put("author", author);
        post.put("likedby", new ArrayList<Object>());
        table("feedposts").add(post);
        return obj("status", "200");
    }

    /** Adds or removes the signed-in user's like of a post of the event. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> like(Map<String, List<String>> p, boolean add) {
        Map<String, Object> user = user(p);
        Map<String, Object> post = find("feedposts", "postid", last(p, "postid"));
        if (user == null || post == null || !String.valueOf(post.get("eventid")).equals(last(p, "eventid")))
            return obj("status", user == null ? "401" : "404");
        List<Object> likedby = (List<Object>) post.get("likedby");
        likedby.remove(user.get("userid"));
        if (add)
            likedby.add(user.get("userid"));
        return obj("status", "200");
    }

    /** Each author's score from the event's activity: 10 a post, 5 a comment, 1 a like received; highest first. */
    private Map<String, Object> leaderboard(Map<String, List<String>> p) {
        Map<String, Map<String, Object>> scores = new LinkedHashMap<String, Map<String, Object>>();
        for (Map<String, Object> post : table("feedposts")) {
            if (!"activityfeed".equals(post.get("source")) || !String.valueOf(post.get("eventid")).equals(last(p, "eventid")))
                continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> author = (Map<String, Object>) post.get("author");
            String key = String.valueOf(author.get("username"));
            if (!scores.containsKey(key)) {
                scores.put(key, new LinkedHashMap<String, Object>(author));
                scores.get(key).put("score", 0);
            }
            int points = (post.get("parentpostid") == null ? 10 : 5) + ((List<?>) post.get("likedby")).size();
            scores.get(key).put("score", (Integer) scores.get(key).get("score") + points);
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(scores.values());
        rows.sort((a, b) -> (Integer) b.get("score") - (Integer) a.get("score"));
        Map<String, Object> reply = obj("status", "200");
        reply.put("data", rows);
        return reply;
    }

    /** The upload (stream) endpoint: a multipart POST stores its part "file" and answers the image's URL as plain text; a GET of that URL sends the image. */
    private void stream(HttpExchange ex, String endpoint) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (dropUploads && ex.getRequestMethod().equals("POST")) {
            ex.close();
            return;
        }
        byte[] reply;
        synchronized (this) {
            requests.add(endpoint);
            if (ex.getRequestMethod().equals("POST")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0];
                String s = new String(body, StandardCharsets.ISO_8859_1);
                int start = s.indexOf("\r\n\r\n", s.indexOf("name=\"file\"")) + 4;
                String name = endpoint + "upload_" + (uploads.size() + 1) + ".png";
                uploads.put(name, s.substring(start, s.indexOf("\r\n--" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
                reply = ("http://127.0.0.1:" + port() + "/" + name).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain");
            } else {
                reply = uploads.get(endpoint);
                ex.getResponseHeaders().set("Content-Type", "image/png");
            }
        }
        ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null)
            ex.getResponseBody().write(reply);
        ex.getResponseBody().close();
    }

    /** Attendees of the event whose texts hold every word of search (any case), in groupids (comma list) if given; at most 100. */
    private List<Object> searchAttendees(String eventid, String search, String groupids) {
        List<String> groups = groupids == null ? null : Arrays.asList(groupids.split(","));
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> a : table("attendees")) {
            String text = (a.get("firstname") + " " + a.get("name") + " " + a.get("company") + " " + a.get("function") + " " + a.get("country")).toLowerCase();
            boolean keep = String.valueOf(eventid).equals(a.get("eventid")) && rows.size() < 100;
            for (String word : (search == null ? "" : search.toLowerCase()).split("\\s+"))
                keep &= text.contains(word);
            if (keep && groups != null) {
                boolean inGroup = false;
                for (Map<String, Object> item : table("groupitems"))
                    inGroup |= "attendees".equals(item.get("itemtable")) && a.get("id").equals(item.get("itemid")) && groups.contains(item.get("groupid"));
                keep = inGroup;
            }
            if (keep)
                rows.add(a);
        }
        return rows;
    }

    /** Attendees of the event within AROUND_ME_METERS of lat/lon, nearest first; without a position a message asks for one. */
    private Map<String, Object> aroundMe(String eventid, String lat, String lon) {
        Map<String, Object> reply = obj("status", "200");
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (lat == null || lon == null) {
            reply.put("message", "Your position is unknown. Turn on location to see who is around you.");
        } else {
            for (Map<String, Object> a : table("attendees")) {
                if (!String.valueOf(eventid).equals(a.get("eventid")) || a.get("lat") == null)
                    continue;
                if (meters(lat, lon, a) <= AROUND_ME_METERS)
                    rows.add(a);
            }
            rows.sort((x, y) -> Double.compare(meters(lat, lon, x), meters(lat, lon, y)));
        }
        reply.put("data", rows);
        return reply;
    }

    private static final double AROUND_ME_METERS = 1000;

    /** Great-circle distance in meters from lat/lon to the attendee's position. */
    private static double meters(String fromLat, String fromLon, Map<String, Object> to) {
        double lat1 = Double.parseDouble(fromLat), lon1 = Double.parseDouble(fromLon);
        double lat2 = Double.parseDouble((String) to.get("lat")), lon2 = Double.parseDouble((String) to.get("lon"));
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private int meetings;

    /** Stores the meeting as a session (meeting "1") with a personalprogramme row for the organizer and one awaiting response per invitee. */
    private Map<String, Object> createMeeting(Map<String, String> p) {
        Map<String, Object> user = find("users", "userid", p.get("userid"));
        if (user == null)
            return meetingError("403", "Log in to create a meeting.");
        if (p.get("title") == null || p.get("title").trim().isEmpty())
            return meetingError("400", "A meeting needs a title.");
        String start = p.get("starttime"), end = p.get("endtime"), when = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d";
        if (start == null || end == null || !start.matches(when) || !end.matches(when))
            return meetingError("400", "A meeting needs a start and an end time.");
        String id = String.valueOf(9000 + ++meetings);
        Map<String, Object> session = obj("id", id);
        session.put("eventid", p.get("eventid"));
        session.put("name", p.get("title"));
        session.put("description", p.get("message"));
        // the request's "yyyy-MM-dd HH:mm" values in the forms of the data file's sessions
        session.put("date", start.substring(8, 10) + "/" + start.substring(5, 7) + "/" + start.substring(0, 4));
        session.put("startdate", start + ":00");
        session.put("enddate", end + ":00");
        session.put("starttime", start.substring(11));
        session.put("endtime", end.substring(11));
        session.put("location", p.get("location"));
        session.put("meeting", "1");
        table("sessions").add(session);
        addMeetingMember(id, p.get("eventid"), (String) user.get("attendeeid"), "organizer", "accepted");
        for (String invitee : p.get("invitees") == null ? new String[0] : p.get("invitees").split(","))
            if (!invitee.isEmpty())
                addMeetingMember(id, p.get("eventid"), invitee, "invitee", "awaiting response");
        Map<String, Object> reply = obj("status", "200");
        reply.put("data", obj("id", id));
        return reply;
    }

    private void addMeetingMember(String sessionid, String eventid, String attendeeid, String role, String status) {
        Map<String, Object> row = obj("id", sessionid + "-" + attendeeid);
        row.put("eventid", eventid);
        row.put("table", "sessions");
        row.put("tableid", sessionid);
        row.put("origin", "meeting");
        row.put("attendeeid", attendeeid);
        row.put("meetingrole", role);
        row.put("meetingstatus", status);
        table("personalprogramme").add(row);
    }

    /** Sets the invited user's status (accepted or declined) and message on the meeting. */
    private Map<String, Object> answerMeeting(String meetingid, String userid, String status, String message) {
        Map<String, Object> user = find("users", "userid", userid);
        Map<String, Object> row = user == null ? null : find("personalprogramme", "id", meetingid + "-" + user.get("attendeeid"));
        if (find("sessions", "id", meetingid) == null)
            return meetingError("404", "This meeting no longer exists.");
        if (row == null || !"invitee".equals(row.get("meetingrole")))
            return meetingError("403", "You are not invited to this meeting.");
        row.put("meetingstatus", status);
        row.put("message", message);
        return obj("status", "200");
    }

    private static Map<String, Object> meetingError(String status, String error) {
        Map<String, Object> reply = obj("status", status);
        reply.put("error", error);
        return reply;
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
                row.put("type", meta == null ? "checkbox" : meta.get("type"));
                row.put("name", meta == null ? null : meta.get("name"));
                table("metavalues").add(row);
            }
            row.put("value", value.get("value"));
        }
        return obj("status", "200");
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

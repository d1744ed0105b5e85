// Replacement of the app's REST server (/evrevioApp/public/...), a small program run on its own:
// data kept in memory (Store), uploads kept on disk,
// each new account given an XMPP account and each channel a room in ejabberd through its HTTP API.
// Settings (system properties): evrevio.server.port (or the first argument; default 8080),
// evrevio.server.ejabberd (default http://127.0.0.1:5280/api), evrevio.host (the host:port put in
// the URLs it returns; default 127.0.0.1:<port>), evrevio.server.data (uploads; default
// target/server-data), evrevio.server.channels (default stubs/server/channels.json),
// evrevio.server.heys (heys per user and day; default 10), evrevio.server.momentHours (default 24).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvrevioServer {

    static final String PREFIX = "/evrevioApp/public/";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static String ejabberdApi;
    static String host;
    static Path data;
    static int heyQuota;
    static long momentMillis;
    static final Store store = new Store();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("evrevio.server.port", "8080"));
        ejabberdApi = System.getProperty("evrevio.server.ejabberd", "http://127.0.0.1:5280/api");
        host = System.getProperty("evrevio.host", "127.0.0.1:" + port);
        data = Paths.get(System.getProperty("evrevio.server.data", "target/server-data")).toAbsolutePath().normalize();
        heyQuota = Integer.parseInt(System.getProperty("evrevio.server.heys", "10"));
        momentMillis = Long.parseLong(System.getProperty("evrevio.server.momentHours", "24")) * 3600000L;
        Path channels = Paths.get(System.getProperty("evrevio.server.channels", "stubs/server/channels.json"));
        for (JsonElement c : JsonParser.parseString(new String(Files.readAllBytes(channels), StandardCharsets.UTF_8)).getAsJsonArray())
            store.channels.add(c.getAsJsonObject());
        // Each channel's room, unless ejabberd holds it already, with a subject holding "^~^": ejabberd
        // sends the subject on each join, and the app drops such a subject (EvrevioListeners).
        for (JsonObject c : store.channels)
            ejabberd("create_room_with_opts", "{\"name\":\"" + str(c, "room") + "\",\"service\":\"" + Store.ROOMS + "\",\"host\":\""
                    + Store.DOMAIN + "\",\"options\":[{\"name\":\"subject\",\"value\":\"^~^\"}]}");
        Files.createDirectories(data);

        // No executor: requests are handled one at a time, so the store needs no locking.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, EvrevioServer::handle);
        server.start();
        log("listening on 127.0.0.1:" + port + ", URLs on " + host + ", ejabberd API " + ejabberdApi
                + ", uploads in " + data + ", " + store.channels.size() + " channels");
    }

    static void log(String s) {
        System.out.println(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " " + s);
        System.out.flush();
    }

    /** What a handler answers: a status and a JSON body, or raw bytes for images and links. */
    static class Reply {
        int code;
        JsonElement json;
        byte[] bytes;
        String type;

        Reply(int code, JsonElement json) {
            this.code = code;
            this.json = json;
        }

        Reply(int code, byte[] bytes, String type) {
            this.code = code;
            this.bytes = bytes;
            this.type = type;
        }
    }

    static class Request {
        String method;
        String[] path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        String contentType;

        JsonObject json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
        }

        String q(String key, String def) {
            String v = query.get(key);
            return v == null || v.isEmpty() ? def : v;
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Request req = new Request();
        try {
            req.method = ex.getRequestMethod();
            // getPath() is decoded, so a JID sent as a%401.co arrives as a@1.co.
            String p = ex.getRequestURI().getPath().substring(PREFIX.length());
            req.path = p.isEmpty() ? new String[0] : p.split("/");
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0)
                        req.query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            try (InputStream in = ex.getRequestBody()) {
                req.body = in.readAllBytes();
            }
            reply = route(req);
        } catch (RuntimeException e) {
            log("error: " + e);
            reply = error(400, 0, "bad request: " + e.getMessage());
        }
        byte[] out = reply.bytes != null ? reply.bytes : GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.bytes != null ? reply.type : "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        log(req.method + " " + ex.getRequestURI() + " -> " + reply.code);
    }

    static Reply route(Request r) {
        String what = r.path.length > 0 ? r.path[0] : "";
        int n = r.path.length;
        switch (r.method + " " + what) {
            case "GET users":
                if (n == 1) return getUsers(r);
                if (n == 4) return getOwnUser(r.path[1]);
                if (n == 5) return getOneUser(r);
                break;
            case "POST users":
                if (n == 1) return postUsers(r.json());
                break;
            case "PUT users":
                if (n == 2) return putUser(r.path[1], r.json());
                break;
            case "DELETE users":
                if (n == 2) return deleteUser(r.path[1]);
                break;
            case "GET verify":
                return verify(r.q("code", ""));
            case "GET recover":
                return recover(r.q("code", ""));
            case "GET moments":
                return getMoments(r);
            case "POST moments":
                return postMoment(r);
            case "DELETE moments":
                if (n == 2) return deleteMoment(r.path[1]);
                break;
            case "POST likes":
            case "DELETE likes":
                return like(r.method.equals("POST"), r.json());
            case "GET friends":
                return getFriends(r);
            case "POST friends":
                return sendHey(r.json());
            case "DELETE friends":
                return deleteFriend(r.json());
            case "GET bloqueos":
                return getBlocks(r.q("userId", ""));
            case "POST bloqueos":
            case "DELETE bloqueos":
                return block(r.method.equals("POST"), r.json());
            case "GET channels":
                return getChannels(r);
            case "GET images":
                return getImage(r);
            case "POST images":
                return postImage(r);
        }
        return error(404, 0, "no such resource");
    }

    // ---------------------------------------------------------------- replies and small helpers

    static Reply ok(int code) {
        return new Reply(code, new JsonObject());
    }

    static Reply error(int code, int type, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "error");
        o.addProperty("type", type);
        o.addProperty("message", message);
        return new Reply(code, o);
    }

    static Reply success() {
        JsonObject o = new JsonObject();
        o.addProperty("result", "success");
        return new Reply(201, o);
    }

    static Reply text(int code, String s) {
        return new Reply(code, s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    static Reply list(String key, List<JsonObject> all, Request r) {
        int page = Math.max(1, Integer.parseInt(r.q("page", "1")));
        JsonArray a = new JsonArray();
        for (int i = (page - 1) * 25; i < Math.min(all.size(), page * 25); i++)
            a.add(all.get(i));
        JsonObject embedded = new JsonObject();
        embedded.add(key, a);
        JsonObject o = new JsonObject();
        o.add("_embedded", embedded);
        o.addProperty("page", page);
        o.addProperty("total_items", all.size());
        return new Reply(200, o);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String imageUrl(String path) {
        return "http://" + host + PREFIX + "images?type=777111&url=" + path;
    }

    static String avatarUrl(String userId) {
        return "http://" + host + PREFIX + "images?type=777111&idUser=" + userId;
    }

    /** Where the viewer stands: lat/lng of the query, else the viewer's stored place. */
    static double[] place(Request r, Store.Account viewer) {
        double[] at = viewer == null ? new double[]{0, 0} : new double[]{viewer.lat(), viewer.lon()};
        return new double[]{Double.parseDouble(r.q("lat", String.valueOf(at[0]))), Double.parseDouble(r.q("lng", String.valueOf(at[1])))};
    }

    /** The query's srch_sex, edad_min and edad_max, as the people and moments lists take them. */
    static boolean passesFilters(Request r, Store.Account a) {
        String sex = r.q("srch_sex", "0");
        if ((sex.equals("1") || sex.equals("2")) && a.sex() != Integer.parseInt(sex))
            return false;
        if (r.query.containsKey("edad_min") && r.query.containsKey("edad_max")) {
            int age = a.age();
            return age >= Integer.parseInt(r.q("edad_min", "0")) && age <= Integer.parseInt(r.q("edad_max", "0"));
        }
        return true;
    }

    // ---------------------------------------------------------------- users

    static Reply getUsers(Request r) {
        Store.Account viewer = store.users.get(r.q("userId", ""));
        double[] at = place(r, viewer);
        List<Store.Account> found = new ArrayList<>();
        for (Store.Account a : store.users.values())
            if (a.verified && a != viewer && !a.name().isEmpty() && passesFilters(r, a))
                found.add(a);
        found.sort((x, y) -> Double.compare(Store.km(at[0], at[1], x.lat(), x.lon()), Store.km(at[0], at[1], y.lat(), y.lon())));
        List<JsonObject> users = new ArrayList<>();
        for (Store.Account a : found)
            users.add(store.userView(a, viewer, at[0], at[1]));
        return list("users", users, r);
    }

    static Reply getOwnUser(String id) {
        Store.Account a = store.users.get(id);
        return a == null ? error(404, 0, "no such user") : new Reply(200, store.ownView(a));
    }

    /** users/{id}/{lat}/{lng}/{ownid}, or users/{ownid}/{lat}/{lng}/{jid} when the last one is a JID. */
    static Reply getOneUser(Request r) {
        Store.Account viewer, target;
        if (r.path[4].contains("@")) {
            viewer = store.users.get(r.path[1]);
            target = store.byJid(r.path[4]);
        } else {
            target = store.users.get(r.path[1]);
            viewer = store.users.get(r.path[4]);
        }
        if (target == null)
            return error(404, 0, "no such user");
        return new Reply(200, store.userView(target, viewer, Double.parseDouble(r.path[2]), Double.parseDouble(r.path[3])));
    }

    static Reply postUsers(JsonObject b) {
        String accType = str(b, "acc_type");
        String email = str(b, "email").isEmpty() ? str(b, "social_id") : str(b, "email");
        Store.Account a = store.bySocialId("email", email);
        switch (accType) {
            case "email_register":
                if (email.isEmpty() || str(b, "pass").isEmpty())
                    return error(201, 3, "Email and password are needed");
                if (a != null)
                    return a.verified ? error(201, 1, "This email is already registered") : error(201, 2, "This email is registered but not verified yet");
                a = newAccount("email", email);
                a.pass = str(b, "pass");
                a.code = Store.randomHex(16);
                log("verification link for " + email + ": http://" + host + PREFIX + "verify?code=" + a.code);
                return success();
            case "resend_email":
                if (a == null)
                    return error(201, 1, "This email is not registered");
                if (a.verified)
                    return error(201, 2, "This email is already verified");
                log("verification link for " + email + ": http://" + host + PREFIX + "verify?code=" + a.code);
                return success();
            case "email_login":
                if (a == null || !a.pass.equals(str(b, "pass")))
                    return error(201, 0, "Wrong email or password");
                if (!a.verified)
                    return error(201, 1, "This email is not verified yet");
                return new Reply(201, store.ownView(a));
            case "recover_pass":
                if (a == null)
                    return error(201, -1, "This email is not registered");
                if (!a.verified)
                    return error(201, -2, "This email is not verified yet");
                a.recoverCode = Store.randomHex(16);
                log("password recovery link for " + email + ": http://" + host + PREFIX + "recover?code=" + a.recoverCode);
                return success();
            case "google":
            case "facebook":
            case "email":
                if (str(b, "social_id").isEmpty())
                    return error(400, 0, "social_id is needed");
                a = store.bySocialId(accType, str(b, "social_id"));
                if (a == null) {
                    if (accType.equals("email"))
                        return error(404, 0, "This email is not registered");
                    a = newAccount(accType, str(b, "social_id"));
                    a.verified = true;
                    // The sign-up's key names differ from those of the profile.
                    String[][] keys = {{"user_name", "user_name"}, {"estado", "user_estado"}, {"user_fn", "user_bday"},
                            {"aficiones", "user_afic"}, {"languages", "user_languages"}, {"description", "user_description"},
                            {"user_lat", "user_lat"}, {"user_lon", "user_lon"}, {"sex", "user_sex"}};
                    for (String[] k : keys)
                        if (b.has(k[0]) && !b.get(k[0]).isJsonNull())
                            a.p.add(k[1], b.get(k[0]));
                }
                return new Reply(201, store.ownView(a));
        }
        return error(400, 0, "unknown acc_type " + accType);
    }

    static Store.Account newAccount(String accType, String socialId) {
        Store.Account a = store.create(accType, socialId);
        log("new account " + a.id() + " (" + accType + " " + socialId + "), " + a.p.get("user_jid").getAsString());
        ejabberd("register", "{\"user\":\"" + a.id() + "\",\"host\":\"" + Store.DOMAIN + "\",\"password\":\"" + a.p.get("user_pass").getAsString() + "\"}");
        return a;
    }

    static Reply verify(String code) {
        for (Store.Account a : store.users.values())
            if (!a.verified && !code.isEmpty() && code.equals(a.code)) {
                a.verified = true;
                log("verified " + a.socialId());
                return text(200, "Your email " + a.socialId() + " is verified: you can log in now.\n");
            }
        return text(404, "This link is not valid.\n");
    }

    static Reply recover(String code) {
        for (Store.Account a : store.users.values())
            if (!code.isEmpty() && code.equals(a.recoverCode)) {
                a.recoverCode = "";
                a.pass = Store.randomHex(4);
                log("new password set for " + a.socialId());
                return text(200, "Your new password for " + a.socialId() + " is " + a.pass + "\n");
            }
        return text(404, "This link is not valid.\n");
    }

    static Reply putUser(String id, JsonObject b) {
        Store.Account a = store.users.get(id);
        if (a == null)
            return error(404, 0, "no such user");
        store.update(a, b);
        return new Reply(200, store.ownView(a));
    }

    static Reply deleteUser(String id) {
        Store.Account a = store.users.get(id);
        if (a == null)
            return error(404, 0, "no such user");
        store.delete(a);
        log("deleted account " + id);
        ejabberd("unregister", "{\"user\":\"" + id + "\",\"host\":\"" + Store.DOMAIN + "\"}");
        return ok(200);
    }

    // ---------------------------------------------------------------- moments and likes

    static Reply getMoments(Request r) {
        Store.Account viewer = store.users.get(r.q("userId", ""));
        double[] at = place(r, viewer);
        List<JsonObject> moments = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = store.moments.size() - 1; i >= 0; i--) {
            Store.Moment m = store.moments.get(i);
            Store.Account owner = store.users.get(m.userId);
            if (m.presc > now && owner != null && passesFilters(r, owner) && !(viewer != null && store.blocks.contains(viewer.id() + ">" + owner.id())))
                moments.add(store.momentView(m, owner, viewer, at[0], at[1]));
        }
        return list("moments", moments, r);
    }

    static Reply postMoment(Request r) {
        Map<String, Part> parts = multipart(r);
        Part file = parts.get("content_file");
        Store.Account owner = store.users.get(parts.containsKey("user_id") ? parts.get("user_id").text() : "");
        if (file == null || owner == null)
            return error(404, 0, "a content_file and a known user_id are needed");
        Store.Moment m = new Store.Moment();
        m.userId = owner.id();
        m.caption = parts.containsKey("caption") ? parts.get("caption").text() : "";
        m.lat = parts.containsKey("moment_lat") ? Double.parseDouble(parts.get("moment_lat").text()) : owner.lat();
        m.lon = parts.containsKey("moment_lon") ? Double.parseDouble(parts.get("moment_lon").text()) : owner.lon();
        long now = System.currentTimeMillis();
        m.time = parts.containsKey("time") ? Long.parseLong(parts.get("time").text()) : now;
        m.presc = now + momentMillis;
        m.video = file.type.startsWith("video/") || file.filename.endsWith(".mp4");
        String path = save(file);
        m.mediaUrl = imageUrl(path);
        // The list shows content; the viewer opens media_url when it differs. A still is made
        // for images; a video has none.
        m.content = m.video ? "" : imageUrl(still(path));
        store.addMoment(m);
        JsonObject o = new JsonObject();
        o.addProperty("mom_id", m.id);
        o.addProperty("mom_url", m.content);
        o.addProperty("media_url", m.mediaUrl);
        return new Reply(201, o);
    }

    static Reply deleteMoment(String id) {
        return store.moments.removeIf(m -> m.id.equals(id)) ? ok(200) : error(404, 0, "no such moment");
    }

    static Reply like(boolean add, JsonObject b) {
        Store.Moment m = store.moment(str(b, "id_moment"));
        if (m == null || !store.users.containsKey(str(b, "id_user")))
            return error(404, 0, "no such moment or user");
        if (add)
            m.likes.add(str(b, "id_user"));
        else
            m.likes.remove(str(b, "id_user"));
        return ok(add ? 201 : 200);
    }

    // ---------------------------------------------------------------- friends and blocks

    static Reply getFriends(Request r) {
        Store.Account viewer = store.users.get(r.q("userId", ""));
        if (viewer == null)
            return error(404, 0, "no such user");
        double[] at = place(r, viewer);
        List<JsonObject> friends = new ArrayList<>();
        // The app takes a friend's name, jid and avatar from user_name, user_jid and user_photo1.
        for (Store.Account a : store.users.values())
            if (store.heys.contains(a.id() + ">" + viewer.id()) || store.heys.contains(viewer.id() + ">" + a.id()))
                friends.add(store.userView(a, viewer, at[0], at[1]));
        friends.sort((x, y) -> x.get("user_name").getAsString().compareToIgnoreCase(y.get("user_name").getAsString()));
        return list("friends", friends, r);
    }

    /** A hey from id_user to id_friend; each user has heyQuota new heys a day, then 406. */
    static Reply sendHey(JsonObject b) {
        Store.Account from = store.users.get(str(b, "id_user"));
        Store.Account to = store.users.get(str(b, "id_friend"));
        if (from == null || to == null || from == to)
            return error(404, 0, "no such user");
        String key = from.id() + ">" + to.id();
        if (!store.heys.contains(key)) {
            String today = LocalDate.now().toString();
            if (!today.equals(from.heyDay)) {
                from.heyDay = today;
                from.heys = 0;
            }
            if (from.heys >= heyQuota)
                return error(406, 0, "No heys left for today");
            from.heys++;
            store.heys.add(key);
            log("hey " + key + " (" + from.heys + "/" + heyQuota + " today)");
        }
        JsonObject o = new JsonObject();
        o.addProperty("result", "success");
        o.addProperty("heys_left", heyQuota - from.heys);
        return new Reply(201, o);
    }

    static Reply deleteFriend(JsonObject b) {
        String u = str(b, "user_id"), f = str(b, "friend_id");
        store.heys.remove(u + ">" + f);
        store.heys.remove(f + ">" + u);
        return ok(200);
    }

    static Reply getBlocks(String userId) {
        List<JsonObject> blocks = new ArrayList<>();
        for (String key : store.blocks) {
            String[] k = key.split(">");
            Store.Account a = store.users.get(k[1]);
            if (k[0].equals(userId) && a != null) {
                JsonObject o = new JsonObject();
                o.addProperty("user_blocking", k[0]);
                o.addProperty("user_blocked", k[1]);
                o.addProperty("block_type", "0");
                o.addProperty("room_jid", "");
                o.addProperty("userAvatar", avatarUrl(a.id()));
                o.addProperty("userName", a.name());
                o.addProperty("languages", a.p.get("user_languages").getAsString());
                o.addProperty("user_jid", a.p.get("user_jid").getAsString());
                o.addProperty("user_sex", String.valueOf(a.sex()));
                o.addProperty("age", a.age() < 0 ? "" : String.valueOf(a.age()));
                blocks.add(o);
            }
        }
        JsonObject embedded = new JsonObject();
        embedded.add("bloqueos", GSON.toJsonTree(blocks));
        JsonObject o = new JsonObject();
        o.add("_embedded", embedded);
        return new Reply(200, o);
    }

    /** Blocks (type 0) hide the blocked user's moments from the one who blocks. */
    static Reply block(boolean add, JsonObject b) {
        String u = str(b, "user_id"), blocked = str(b, "user_blocked");
        if (!store.users.containsKey(u) || !store.users.containsKey(blocked))
            return error(404, 0, "no such user");
        if (add)
            store.blocks.add(u + ">" + blocked);
        else
            store.blocks.remove(u + ">" + blocked);
        return ok(add ? 201 : 200);
    }

    // ---------------------------------------------------------------- channels

    static Reply getChannels(Request r) {
        double[] at = place(r, null);
        String name = plain(r.q("name", ""));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : store.channels)
            if (plain(c.get("channel_name").getAsString()).contains(name))
                found.add(c);
        found.sort((x, y) -> Double.compare(Store.km(at[0], at[1], x.get("lat").getAsDouble(), x.get("lon").getAsDouble()),
                Store.km(at[0], at[1], y.get("lat").getAsDouble(), y.get("lon").getAsDouble())));
        List<JsonObject> channels = new ArrayList<>();
        for (JsonObject c : found) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"channel_id", "channel_name", "channel_desc", "channel_lang", "channel_type"})
                o.addProperty(k, str(c, k));
            o.addProperty("channel_jid", str(c, "room") + "@" + Store.ROOMS);
            o.addProperty("channel_img", imageUrl("channels/" + str(c, "channel_id")));
            o.addProperty("distance", Store.distance(at[0], at[1], c.get("lat").getAsDouble(), c.get("lon").getAsDouble()));
            channels.add(o);
        }
        return list("channels", channels, r);
    }

    /** Lower case without accents, so that "musica" finds "Música". */
    static String plain(String s) {
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    // ---------------------------------------------------------------- images

    /** images?type=777111&url=<path> or &idUser=<id> (its user_photo1); &res=WxH gets the file as it is. */
    static Reply getImage(Request r) {
        String path = r.q("url", "");
        if (r.query.containsKey("idUser")) {
            Store.Account a = store.users.get(r.q("idUser", ""));
            String photo = a == null ? "" : a.p.get("user_photo1").getAsString();
            path = photo.contains("url=") ? photo.substring(photo.indexOf("url=") + 4) : "";
        }
        Path file = data.resolve(path).normalize();
        // The app names an upload after the hash of the URL it built for it (EditProfileActivity:589).
        String named = uploadsByName.get(String.valueOf(imageUrl(path).hashCode()));
        if (!Files.isRegularFile(file) && named != null)
            file = data.resolve(path = named);
        if (path.isEmpty() || !file.startsWith(data) || !Files.isRegularFile(file))
            return error(404, 0, "no such image");
        try {
            byte[] bytes = Files.readAllBytes(file);
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
            if (type == null)
                type = file.toString().endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            return new Reply(200, bytes, type);
        } catch (IOException e) {
            return error(500, 0, e.toString());
        }
    }

    /** A profile photo (position, user_id) sets that user's user_photo<position>; type=msg is only kept. */
    static Reply postImage(Request r) {
        Map<String, Part> parts = multipart(r);
        Part file = parts.get("content_file");
        if (file == null)
            return error(400, 0, "a content_file is needed");
        Store.Account a = null;
        int position = 0;
        if (parts.containsKey("position")) {
            a = store.users.get(parts.containsKey("user_id") ? parts.get("user_id").text() : "");
            position = Integer.parseInt(parts.get("position").text().trim());
            if (a == null || position < 1 || position > 6)
                return error(406, 0, "a known user_id and a position 1-6 are needed");
        }
        String url = imageUrl(save(file));
        if (a != null) {
            a.p.addProperty("user_photo" + position, url);
            log("user " + a.id() + " user_photo" + position + " = " + url);
        }
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        return new Reply(201, o);
    }

    static int saved = 0;
    static final Map<String, String> uploadsByName = new HashMap<>();

    /** Keeps an upload as <year>/<month>/<name>, the path the image URLs name (EditProfileActivity:589). */
    static String save(Part file) {
        LocalDate d = LocalDate.now();
        String ext = file.type.startsWith("video/") || file.filename.endsWith(".mp4") ? ".mp4"
                : file.filename.endsWith(".gif") || file.type.equals("image/gif") ? ".gif" : "";
        String path = d.getYear() + "/" + d.getMonthValue() + "/" + System.currentTimeMillis() + (++saved) + ext;
        try {
            Files.createDirectories(data.resolve(path).getParent());
            Files.write(data.resolve(path), file.data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        uploadsByName.put(file.filename, path);
        log("stored " + file.data.length + " bytes (" + file.filename + ", " + file.type + ") at " + path);
        return path;
    }

    /** A still of at most 640 px for a moment's list entry, or the image itself if it can't be read. */
    static String still(String path) {
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(data.resolve(path).toFile());
            if (img == null)
                return path;
            double f = Math.min(1.0, 640.0 / Math.max(img.getWidth(), img.getHeight()));
            int w = Math.max(1, (int) (img.getWidth() * f)), h = Math.max(1, (int) (img.getHeight() * f));
            java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            small.createGraphics().drawImage(img, 0, 0, w, h, null);
            javax.imageio.ImageIO.write(small, "jpg", data.resolve(path + "_s").toFile());
            return path + "_s";
        } catch (IOException e) {
            return path;
        }
    }

    // ---------------------------------------------------------------- multipart/form-data

    static class Part {
        String filename = "";
        String type = "";
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static Map<String, Part> multipart(Request r) {
        Map<String, Part> parts = new HashMap<>();
        String ct = r.contentType == null ? "" : r.contentType;
        int bi = ct.indexOf("boundary=");
        if (bi < 0)
            return parts;
        String boundary = ct.substring(bi + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-'))
                break;
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next)
                break;
            Part p = new Part();
            String name = "";
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-type:"))
                    p.type = line.substring(13).trim().toLowerCase();
                else if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    p.filename = param(line, "filename");
                }
            }
            p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            parts.put(name, p);
            pos = next;
        }
        return parts;
    }

    static String param(String header, String key) {
        for (String s : header.split(";")) {
            s = s.trim();
            if (s.startsWith(key + "="))
                return s.substring(key.length() + 1).replace("\"", "");
        }
        return "";
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++)
                if (a[i + j] != b[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- ejabberd

    /** Calls ejabberd's HTTP API; when it can't be reached, says so in the log and goes on. */
    static void ejabberd(String command, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(ejabberdApi + "/" + command).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            log("ejabberd " + command + " -> " + code + " " + answer);
            // Accounts are kept in memory only, so after a restart an id may already be taken
            // in ejabberd: that old account is removed and registered anew.
            if (command.equals("register") && code == 409 && answer.contains("already")) {
                JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                o.remove("password");
                ejabberd("unregister", o.toString());
                ejabberd("register", json);
            }
        } catch (IOException e) {
            log("ejabberd not reachable at " + ejabberdApi + " (" + command + "): " + e);
        }
    }
}

// The in-memory data of the replacement of the app's REST server (EvrevioServer): accounts with
// their profiles, moments with their likes, heys (friendships) and blocks, and the channels read
// from the data file. The views build the JSON shapes the app reads.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {

    static final String DOMAIN = "evrevio.co";
    static final String ROOMS = "canales.evrevio.co";
    static final SecureRandom RANDOM = new SecureRandom();

    /** The keys of a profile as UserData has them; strings unless named in NUMBERS. */
    static final String[] PROFILE = {"id_user", "social_id", "acc_type", "user_jid", "user_pass", "user_name",
            "date_updated", "user_lat", "user_lon", "user_sex", "user_languages", "user_estado", "user_bday",
            "user_photo1", "user_photo2", "user_photo3", "user_photo4", "user_photo5", "user_photo6", "user_afic",
            "user_description"};
    static final Set<String> NUMBERS = Set.of("user_lat", "user_lon", "user_sex");
    /** The profile keys a PUT may change. */
    static final Set<String> EDITABLE = Set.of("user_name", "user_lat", "user_lon", "user_sex", "user_languages",
            "user_estado", "user_bday", "user_afic", "user_description", "user_photo1", "user_photo2", "user_photo3",
            "user_photo4", "user_photo5", "user_photo6");
    /** The keys of Users.User that come from the profile. */
    static final String[] USER = {"id_user", "user_name", "user_jid", "user_bday", "user_languages", "user_afic",
            "user_description", "user_lat", "user_lon", "user_sex", "user_photo1", "user_photo2", "user_photo3",
            "user_photo4", "user_photo5", "user_photo6", "date_updated"};

    static class Account {
        final JsonObject p = new JsonObject();
        String pass = "";
        boolean verified;
        String code = "";
        String recoverCode = "";
        String heyDay = "";
        int heys;

        String id() {
            return p.get("id_user").getAsString();
        }

        String socialId() {
            return p.get("social_id").getAsString();
        }

        String name() {
            return p.get("user_name").getAsString();
        }

        double lat() {
            return p.get("user_lat").getAsDouble();
        }

        double lon() {
            return p.get("user_lon").getAsDouble();
        }

        int sex() {
            return p.get("user_sex").getAsInt();
        }

        /** Years since user_bday ("d/M/yyyy"), or -1 when it isn't set. */
        int age() {
            try {
                LocalDate bday = LocalDate.parse(p.get("user_bday").getAsString(), DateTimeFormatter.ofPattern("d/M/yyyy"));
                return bday.getYear() < 1900 ? -1 : Period.between(bday, LocalDate.now()).getYears();
            } catch (RuntimeException e) {
                return -1;
            }
        }
    }

    static class Moment {
        String id, userId, caption, content, mediaUrl;
        double lat, lon;
        long time, presc;
        boolean video;
        final Set<String> likes = new HashSet<>();
    }

    final Map<String, Account> users = new LinkedHashMap<>();
    final List<Moment> moments = new ArrayList<>();
    /** "a>b": a sent b a hey. */
    final Set<String> heys = new HashSet<>();
    /** "a>b": a hides b's moments. */
    final Set<String> blocks = new HashSet<>();
    final List<JsonObject> channels = new ArrayList<>();
    int nextUser = 1, nextMoment = 1;

    static String randomHex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++)
            s.append(String.format("%02x", RANDOM.nextInt(256)));
        return s.toString();
    }

    Account create(String accType, String socialId) {
        Account a = new Account();
        for (String k : PROFILE)
            if (NUMBERS.contains(k))
                a.p.addProperty(k, k.equals("user_sex") ? (Number) 0 : (Number) 0.0);
            else
                a.p.addProperty(k, "");
        String id = String.valueOf(nextUser++);
        a.p.addProperty("id_user", id);
        a.p.addProperty("acc_type", accType);
        a.p.addProperty("social_id", socialId);
        a.p.addProperty("user_jid", id + "@" + DOMAIN);
        a.p.addProperty("user_pass", randomHex(12));
        users.put(id, a);
        return a;
    }

    Account bySocialId(String accType, String socialId) {
        for (Account a : users.values())
            if (a.p.get("acc_type").getAsString().equals(accType) && a.socialId().equalsIgnoreCase(socialId) && !socialId.isEmpty())
                return a;
        return null;
    }

    Account byJid(String jid) {
        for (Account a : users.values())
            if (a.p.get("user_jid").getAsString().equalsIgnoreCase(jid))
                return a;
        return null;
    }

    /** A PUT: the editable keys; date_updated marks a profile edit. */
    void update(Account a, JsonObject b) {
        boolean edited = false;
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            String k = e.getKey();
            if (e.getValue().isJsonNull())
                continue;
            if (EDITABLE.contains(k)) {
                a.p.add(k, NUMBERS.contains(k) && e.getValue().getAsString().isEmpty() ? a.p.get(k) : e.getValue());
                edited |= !k.equals("user_lat") && !k.equals("user_lon");
            }
        }
        if (edited)
            a.p.addProperty("date_updated", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    void delete(Account a) {
        String id = a.id();
        users.remove(id);
        moments.removeIf(m -> m.userId.equals(id));
        for (Moment m : moments)
            m.likes.remove(id);
        heys.removeIf(k -> k.startsWith(id + ">") || k.endsWith(">" + id));
        blocks.removeIf(k -> k.startsWith(id + ">") || k.endsWith(">" + id));
    }

    void addMoment(Moment m) {
        m.id = String.valueOf(nextMoment++);
        moments.add(m);
    }

    Moment moment(String id) {
        for (Moment m : moments)
            if (m.id.equals(id))
                return m;
        return null;
    }

    int likesOf(String userId) {
        int n = 0;
        for (Moment m : moments)
            if (m.userId.equals(userId))
                n += m.likes.size();
        return n;
    }

    /** 3 when the target sent the viewer a hey (they can chat), 2 when only the viewer sent one, else 1. */
    int state(Account viewer, Account target) {
        if (viewer == null || viewer == target)
            return 1;
        if (heys.contains(target.id() + ">" + viewer.id()))
            return 3;
        return heys.contains(viewer.id() + ">" + target.id()) ? 2 : 1;
    }

    /** UserData, for the account's owner (with user_pass). */
    JsonObject ownView(Account a) {
        JsonObject o = a.p.deepCopy();
        o.addProperty("distance", "0m");
        o.addProperty("user_likes", likesOf(a.id()));
        return o;
    }

    /** Users.User as the viewer sees it; mViewType 1-4 (+4 when user_sex is 2). */
    JsonObject userView(Account a, Account viewer, double lat, double lng) {
        JsonObject o = new JsonObject();
        for (String k : USER)
            o.add(k, a.p.get(k));
        o.addProperty("distance", distance(lat, lng, a.lat(), a.lon()));
        o.addProperty("user_likes", likesOf(a.id()));
        o.addProperty("mViewType", state(viewer, a) + (a.sex() == 2 ? 4 : 0));
        return o;
    }

    /** Moments.Moment as the viewer sees it; mViewType 1-3, +4 without a caption, +10 for a video. */
    JsonObject momentView(Moment m, Account owner, Account viewer, double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("content", m.content);
        o.addProperty("caption", m.caption);
        o.addProperty("user_id", owner.id());
        o.addProperty("user_jid", owner.p.get("user_jid").getAsString());
        o.addProperty("distance", distance(lat, lng, m.lat, m.lon));
        o.addProperty("userName", owner.name());
        o.addProperty("userAvatar", EvrevioServer.avatarUrl(owner.id()));
        o.addProperty("languages", owner.p.get("user_languages").getAsString());
        o.addProperty("media_url", m.mediaUrl);
        o.addProperty("time_milis", m.time);
        o.addProperty("like_count", m.likes.size());
        o.addProperty("type", 0);
        o.addProperty("mViewType", state(viewer, owner) + (m.caption.isEmpty() ? 4 : 0) + (m.video ? 10 : 0));
        o.addProperty("user_sex", owner.sex());
        o.addProperty("isLiked", viewer != null && m.likes.contains(viewer.id()));
        o.addProperty("presc_date", m.presc);
        return o;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static String distance(double lat1, double lon1, double lat2, double lon2) {
        double d = km(lat1, lon1, lat2, lon2);
        return d < 1 ? Math.round(d * 1000) + "m" : Math.round(d) + "km";
    }
}

/*
 * Stand-in for the app's backend: the in-memory data behind the HTTP calls, the reference data read
 * from seed.json, and the JSON shapes the app parses.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** All records are JSONObjects keyed by id; dates are kept as epoch milliseconds. */
final class Store {

    static final long HOUR = 3600000L;
    static final String USER = "id,type,uuid,display_name,share_location,show_name,show_photo,map_chat_enabled,"
            + "primary_team_id,secondary_team_id,profile_picture,profile_picture_url,fb_uid,status_message,latitude,longitude";
    static final String TEAM = "id,name,colour,logo_url_x1,logo_url_x2,logo_url_x3";
    static final String MATCH = "id,home_team_id,away_team_id,game_start,game_end,lockout_start,lockout_end,stadium_name,channel,simulcast_channel";
    static final String VENUE = "id,place_id,name,address,rating,lat,lng";
    static final String ARTICLE = "id,name,image_url,content,created_at,team_ids";
    static final String CHECKIN = "id,venue_id,user_id,comment,created_at,updated_at";
    static final String ATTENDANCE = "id,get_together_id,user_id,notification_enabled,attending";
    static final String NOTIFICATION = "id,message,created_at,read,type,params";
    static final String CHAT = "id,user_id,participant_id,state,channel_id";
    static final String SERVICE = "id,user_id,type,method,remote_id,status";
    private static final Set<String> DATES = new HashSet<>(Arrays.asList(
            "created_at", "updated_at", "game_start", "game_end", "lockout_start", "lockout_end"));
    /** Notification types this server creates, with the text shown in the app's settings. */
    static final String[][] TYPES = {
        {"InvitedToGetTogether", "When I am invited to a meetup"},
        {"FriendJoined", "When someone joins my meetup"},
        {"RequestedToChat", "When someone asks to chat with me"},
        {"AcceptedChatRequest", "When my chat request is accepted"},
        {"CheckinSuggest", "Check-in suggestions near venues"},
        {"NoMeetupNearKickOff", "Kick-off reminders for my teams"},
        {"AttendingMeetupNearKickOff", "Kick-off reminders for my meetups"},
        {"NewArticle", "News about my teams"}};

    final String base;
    final Map<Integer, JSONObject> users = new LinkedHashMap<>(), services = new LinkedHashMap<>(),
            teams = new LinkedHashMap<>(), matches = new LinkedHashMap<>(), venues = new LinkedHashMap<>(),
            articles = new LinkedHashMap<>(), checkins = new LinkedHashMap<>(), gts = new LinkedHashMap<>(),
            atts = new LinkedHashMap<>(), notes = new LinkedHashMap<>(), chats = new LinkedHashMap<>(),
            blocks = new LinkedHashMap<>(), friends = new LinkedHashMap<>();
    final List<JSONObject> places = new ArrayList<>();
    /** Places searches by next_page_token: the remaining results. */
    final Map<String, List<JSONObject>> pageTokens = new HashMap<>();
    /** PubNub relay: messages per channel ({"message","timetoken"}) and push devices per channel. */
    final Map<String, List<JSONObject>> channels = new HashMap<>();
    final Map<String, Set<String>> pushDevices = new HashMap<>();
    /** S3 objects by "bucket/key". */
    final Map<String, byte[]> objects = new HashMap<>();
    final Map<String, String> objectTypes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int seq = 100;
    private long lastTimetoken;

    Store(int port) throws IOException, JSONException {
        base = "http://localhost:" + port + "/";
        seed();
    }

    /** Loads seed.json (class path next to this class, else stubs/backend/backend/ under the working directory). */
    private void seed() throws IOException, JSONException {
        byte[] bytes;
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            bytes = in != null ? readAll(in) : Files.readAllBytes(new File("stubs/backend/backend/seed.json").toPath());
        }
        JSONObject seed = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        for (JSONObject t : list(seed.getJSONArray("teams"))) {
            for (int x = 1; x <= 3; x++) {
                String key = "assets/teams/" + t.getInt("id") + "_x" + x + ".png";
                t.put("logo_url_x" + x, base + "s3/" + key);
                image(key, 48 * x, 48 * x, t.getString("colour"));
            }
            teams.put(t.getInt("id"), t);
        }
        for (JSONObject m : list(seed.getJSONArray("matches"))) {
            long start = now + (long) (m.getDouble("start_in_hours") * HOUR);
            m.remove("start_in_hours");
            m.put("game_start", start).put("game_end", start + 2 * HOUR)
                    .put("lockout_start", start - 3 * HOUR).put("lockout_end", start + 4 * HOUR);
            matches.put(m.getInt("id"), m);
        }
        for (JSONObject v : list(seed.getJSONArray("venues"))) {
            venues.put(v.getInt("id"), v.put("base_rating", v.getInt("rating")));
        }
        places.addAll(list(seed.getJSONArray("places")));
        for (JSONObject a : list(seed.getJSONArray("articles"))) {
            a.put("created_at", now - (long) (a.getDouble("hours_ago") * HOUR));
            a.remove("hours_ago");
            String key = "assets/articles/" + a.getInt("id") + ".png";
            a.put("image_url", base + "s3/" + key);
            image(key, 640, 360, teams.get(a.getJSONArray("team_ids").getInt(0)).getString("colour"));
            articles.put(a.getInt("id"), a);
        }
    }

    /** A plain image in the team colour, served from the S3 path so seed image URLs load. */
    private void image(String key, int width, int height, String colour) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(colour.replace("#", ""), 16);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        objects.put(key, out.toByteArray());
        objectTypes.put(key, "image/png");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A condition on a record. */
    interface Test {
        boolean test(JSONObject record) throws JSONException;
    }

    static List<JSONObject> where(Collection<JSONObject> records, Test test) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject record : records) {
            if (test.test(record)) {
                out.add(record);
            }
        }
        return out;
    }

    static JSONObject first(Collection<JSONObject> records, Test test) throws JSONException {
        List<JSONObject> found = where(records, test);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    /** Gives the record the next id and stores it. */
    JSONObject add(Map<Integer, JSONObject> table, JSONObject record) throws JSONException {
        record.put("id", ++seq);
        table.put(seq, record);
        return record;
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The named keys of a record, dates formatted; absent keys are left out. */
    static JSONObject pick(JSONObject record, String keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys.split(",")) {
            Object value = record.opt(key);
            if (value != null) {
                out.put(key, DATES.contains(key) && value instanceof Long ? iso((Long) value) : value);
            }
        }
        return out;
    }

    static JSONArray picks(Iterable<JSONObject> records, String keys) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject record : records) {
            out.put(pick(record, keys));
        }
        return out;
    }

    /** A string value, or null when absent or JSON null. */
    static String str(JSONObject json, String key) throws JSONException {
        return json == null || json.isNull(key) ? null : json.getString(key);
    }

    // ----- users

    /** The user named by "Authorization: Basic base64(id:token)", or null. */
    JSONObject auth(String header) {
        try {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            JSONObject user = users.get(Integer.valueOf(pair[0]));
            return header.startsWith("Basic ") && user != null && user.getString("authentication_token").equals(pair[1]) ? user : null;
        } catch (Exception e) {
            return null;
        }
    }

    JSONObject newUser(String type, String uuid) throws JSONException {
        JSONObject user = new JSONObject().put("type", type)
                .put("uuid", uuid != null ? uuid : UUID.randomUUID().toString())
                .put("authentication_token", token()).put("share_location", true).put("show_name", true)
                .put("show_photo", true).put("map_chat_enabled", true).put("primary_team_id", 0)
                .put("secondary_team_id", 0).put("contact_ids", new JSONArray())
                .put("subs", new JSONObject()).put("alerted", new JSONObject());
        return add(users, user);
    }

    String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    JSONObject user(JSONObject user, boolean self) throws JSONException {
        return pick(user, self ? USER + ",authentication_token,email,hashed_mobile,contact_ids" : USER);
    }

    JSONArray users(Collection<Integer> ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int id : new LinkedHashSet<>(ids)) {
            if (users.containsKey(id)) {
                out.put(user(users.get(id), false));
            }
        }
        return out;
    }

    List<JSONObject> servicesOf(int userId) throws JSONException {
        return where(services.values(), s -> s.getInt("user_id") == userId);
    }

    boolean hasService(int userId, String type) throws JSONException {
        return first(servicesOf(userId), s -> s.getString("type").equals(type)) != null;
    }

    /** The login/registration answer: {"user","services"}. */
    JSONObject login(JSONObject user) throws JSONException {
        return new JSONObject().put("user", user(user, true)).put("services", picks(servicesOf(user.getInt("id")), SERVICE));
    }

    JSONObject userByEmail(String email) throws JSONException {
        return first(users.values(), u -> email != null && email.equalsIgnoreCase(str(u, "email")));
    }

    /** The record of table linking user a to user b by the field (e.g. blocks by blockee_id). */
    static JSONObject link(Map<Integer, JSONObject> table, int a, String field, int b) throws JSONException {
        return first(table.values(), r -> r.getInt("user_id") == a && r.getInt(field) == b);
    }

    // ----- notifications

    /** Adds a notification unless the user switched that type off in the subscriptions. */
    void notify(int userId, String type, String message, int actionId) throws JSONException {
        JSONObject user = users.get(userId);
        if (user != null && user.getJSONObject("subs").optBoolean(type, true)) {
            add(notes, new JSONObject().put("user_id", userId).put("type", type).put("message", message)
                    .put("read", false).put("created_at", System.currentTimeMillis())
                    .put("params", new JSONObject().put("action_id", actionId)));
        }
    }

    /**
     * The timed alerts a scheduler would send, made when the user's alerts are read: kick-off within
     * three hours for a match of the user's teams, and articles of the last day about those teams.
     * Each is made once per user.
     */
    void dueAlerts(JSONObject user) throws JSONException {
        long now = System.currentTimeMillis();
        int me = user.getInt("id");
        Set<Integer> mine = new HashSet<>(Arrays.asList(user.optInt("primary_team_id"), user.optInt("secondary_team_id")));
        mine.remove(0);
        JSONObject alerted = user.getJSONObject("alerted");
        for (JSONObject m : matches.values()) {
            long start = m.getLong("game_start");
            if (start > now && start <= now + 3 * HOUR && !alerted.has("match" + m.getInt("id"))
                    && (mine.contains(m.getInt("home_team_id")) || mine.contains(m.getInt("away_team_id")))) {
                alerted.put("match" + m.getInt("id"), true);
                JSONObject gt = first(gts.values(), g -> g.getInt("match_id") == m.getInt("id")
                        && attendance(g.getInt("id"), me) != null && attendance(g.getInt("id"), me).optBoolean("attending"));
                if (gt != null) {
                    notify(me, "AttendingMeetupNearKickOff", title(m) + " kicks off soon. Your meetup is on!", gt.getInt("id"));
                } else {
                    notify(me, "NoMeetupNearKickOff", title(m) + " kicks off soon. Start a meetup?", m.getInt("id"));
                }
            }
        }
        for (JSONObject a : articles.values()) {
            JSONArray teamIds = a.getJSONArray("team_ids");
            for (int i = 0; i < teamIds.length(); i++) {
                if (a.getLong("created_at") > now - 24 * HOUR && mine.contains(teamIds.getInt(i)) && !alerted.has("article" + a.getInt("id"))) {
                    alerted.put("article" + a.getInt("id"), true);
                    notify(me, "NewArticle", a.getString("name"), a.getInt("id"));
                }
            }
        }
    }

    String title(JSONObject match) throws JSONException {
        return teams.get(match.getInt("home_team_id")).getString("name") + " v " + teams.get(match.getInt("away_team_id")).getString("name");
    }

    // ----- venues

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The venue with the attributes' place_id, or a new venue made from them. */
    JSONObject venueFrom(JSONObject attrs) throws JSONException {
        String placeId = str(attrs, "place_id");
        JSONObject known = first(venues.values(), v -> placeId != null && placeId.equals(v.getString("place_id")));
        if (known != null) {
            return known;
        }
        if (str(attrs, "name") == null) {
            throw new Fail(422, "name", "can't be blank");
        }
        JSONObject venue = new JSONObject().put("name", attrs.getString("name")).put("address", str(attrs, "address"))
                .put("lat", attrs.optDouble("lat", 0)).put("lng", attrs.optDouble("lng", 0)).put("rating", 1).put("base_rating", 1);
        for (String key : new String[] {"phone_number", "website", "types", "venue_type"}) {
            venue.put(key, attrs.opt(key));
        }
        add(venues, venue);
        return venue.put("place_id", placeId != null ? placeId : "custom-" + venue.getInt("id"));
    }

    /** Rating from the distinct users checked in over the last three hours: 2+ popular, 5+ very popular. */
    void rate(JSONObject venue) throws JSONException {
        Set<Integer> recent = new HashSet<>();
        for (JSONObject c : where(checkins.values(), c -> c.getInt("venue_id") == venue.getInt("id")
                && c.getLong("created_at") > System.currentTimeMillis() - 3 * HOUR)) {
            recent.add(c.getInt("user_id"));
        }
        venue.put("rating", Math.max(venue.getInt("base_rating"), recent.size() >= 5 ? 3 : recent.size() >= 2 ? 2 : 1));
    }

    // ----- get-togethers

    JSONObject attendance(int gtId, int userId) throws JSONException {
        return first(attendances(gtId), a -> a.getInt("user_id") == userId);
    }

    List<JSONObject> attendances(int gtId) throws JSONException {
        return where(atts.values(), a -> a.getInt("get_together_id") == gtId);
    }

    boolean visible(JSONObject gt, int me) throws JSONException {
        return !gt.getBoolean("private") || gt.getInt("creator_id") == me || attendance(gt.getInt("id"), me) != null;
    }

    /**
     * {"get_togethers","venues","users","attendances","matches"} for these get-togethers as seen by
     * user me; attending is true where me has an attendance.
     */
    JSONObject bundle(List<JSONObject> list, int me) throws JSONException {
        JSONArray out = new JSONArray();
        List<JSONObject> attList = new ArrayList<>(), venueList = new ArrayList<>(), matchList = new ArrayList<>();
        List<Integer> userIds = new ArrayList<>();
        for (JSONObject gt : list) {
            JSONArray ids = new JSONArray(), attIds = new JSONArray();
            for (JSONObject att : attendances(gt.getInt("id"))) {
                ids.put(att.getInt("user_id"));
                attIds.put(att.getInt("id"));
                userIds.add(att.getInt("user_id"));
                attList.add(att);
            }
            userIds.add(gt.getInt("creator_id"));
            JSONObject json = pick(gt, "id,match_id,uuid,creator_id,private").put("user_ids", ids).put("attendance_ids", attIds)
                    .put("attending", attendance(gt.getInt("id"), me) != null);
            if (venues.containsKey(gt.optInt("venue_id"))) {
                json.put("venue_id", gt.getInt("venue_id"));
                venueList.add(venues.get(gt.getInt("venue_id")));
            }
            if (!matchList.contains(matches.get(gt.getInt("match_id")))) {
                matchList.add(matches.get(gt.getInt("match_id")));
            }
            out.put(json);
        }
        return new JSONObject().put("get_togethers", out).put("venues", picks(new LinkedHashSet<>(venueList), VENUE))
                .put("users", users(userIds)).put("attendances", picks(attList, ATTENDANCE)).put("matches", picks(matchList, MATCH));
    }

    /** bundle() of one get-together, under "get_together". */
    JSONObject single(JSONObject gt, int me) throws JSONException {
        JSONObject out = bundle(Collections.singletonList(gt), me);
        out.put("get_together", out.getJSONArray("get_togethers").get(0));
        out.remove("get_togethers");
        return out;
    }

    // ----- pubnub

    long timetoken() {
        // Timetokens here use the same 100-nanosecond count since the epoch as PubNub's, but they
        // are built from the millisecond clock times 10000 and then raised to one above the last
        // value. So calls within one millisecond, such as a clock reading of 1000 ms following a
        // last token of 10000000, give 10000001 and then 10000002.
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000);
        return lastTimetoken;
    }

    /** An HTTP failure with body {"errors":{field:message}}. */
    static final class Fail extends RuntimeException {
        final int status;
        final String field;

        Fail(int status, String field, String message) {
            super(message);
            this.status = status;
            this.field = field;
        }
    }
}

/*
 * Stand-in for the app's backend: an HTTP server (the JDK's com.sun.net.httpserver) on this
 * machine's loopback that answers the calls the app makes, with its data in memory (Store) and its
 * reference data from seed.json. Port: system property backend.port, default 8089.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import backend.Store.Fail;

/** Routes each call by method and path regex to its handler; every handler runs under the Store's lock. */
public final class Server {

    private static final String FACEBOOK = "SocialAuth::FacebookService";
    private static final List<String> SOCIAL = Arrays.asList(FACEBOOK, "SocialAuth::TwitterService", "SocialAuth::GooglePlusService");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final List<Object[]> routes = new ArrayList<>();

    private Server(int port) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = new Store(http.getAddress().getPort());
        pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        routes();
        http.start();
    }

    /** Starts a server with fresh seed data on the loopback port (0 picks a free one). */
    public static Server start(int port) throws IOException {
        try {
            return new Server(port);
        } catch (JSONException e) {
            throw new IOException("bad seed.json", e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Server server = start(Integer.getInteger("backend.port", 8089));
        System.out.println("Backend stand-in: http://localhost:" + server.getPort() + "/");
    }

    // ----- plumbing

    /** A handler of one route. */
    private interface Handler {
        Res run(Req r) throws Exception;
    }

    /** A parsed request; m holds the route's match. */
    private static final class Req {
        final String method, path, authorization;
        final HttpExchange exchange;
        final Map<String, String> query;
        final byte[] body;
        Matcher m;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().substring(1);
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            query = new LinkedHashMap<>();
            for (String[] pair : form(exchange.getRequestURI().getRawQuery())) {
                query.put(pair[0], pair[1]);
            }
            body = Store.readAll(exchange.getRequestBody());
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() throws JSONException {
            return text().trim().isEmpty() ? new JSONObject() : new JSONObject(text());
        }

        String q(String key) {
            return query.get(key);
        }

        double qd(String key) {
            return Double.parseDouble(query.get(key));
        }

        int qi(String key, int fallback) {
            return query.containsKey(key) ? Integer.parseInt(query.get(key)) : fallback;
        }

        int id(int group) {
            return Integer.parseInt(m.group(group));
        }
    }

    /** A response: status, body (null for none), content type and an optional ETag. */
    private static final class Res {
        final int status;
        final byte[] body;
        final String type;
        String etag;

        Res(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    /** "a=1&b[c]=2" (raw or percent-encoded) as decoded key/value pairs, in order. */
    private static List<String[]> form(String raw) throws IOException {
        List<String[]> pairs = new ArrayList<>();
        for (String part : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            pairs.add(new String[] {URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"),
                URLDecoder.decode(eq < 0 ? "" : part.substring(eq + 1), "UTF-8")});
        }
        return pairs;
    }

    private void on(String method, String path, Handler handler) {
        routes.add(new Object[] {method, Pattern.compile(path.replace(".json", "\\.json")), handler});
    }

    private void handle(HttpExchange exchange) throws IOException {
        Res res = null;
        try {
            Req r = new Req(exchange);
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[1]).matcher(r.path);
                if (route[0].equals(r.method) && m.matches()) {
                    r.m = m;
                    synchronized (store) {
                        res = ((Handler) route[2]).run(r);
                    }
                    break;
                }
            }
            if (res == null) {
                res = error(404, "path", "no call " + r.method + " /" + r.path);
            }
        } catch (Fail f) {
            res = error(f.status, f.field, f.getMessage());
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            res = error(400, "request", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            res = error(500, "server", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (res.etag != null) {
            exchange.getResponseHeaders().set("ETag", res.etag);
        }
        if (res.body == null) {
            exchange.sendResponseHeaders(res.status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", res.type);
            exchange.sendResponseHeaders(res.status, res.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(res.body);
            }
        }
        exchange.close();
    }

    private static Res json(int status, JSONObject body) {
        return new Res(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Res ok(JSONObject body) {
        return json(200, body);
    }

    /** A short HTML page with a title and one paragraph. */
    private static Res page(String title, String text) {
        return new Res(200, ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static Res error(int status, String field, String message) {
        return new Res(status, ("{\"errors\":{" + JSONObject.quote(field) + ":" + JSONObject.quote(message) + "}}")
                .getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** The user of the Authorization header; 401 when it is missing or wrong. */
    private JSONObject me(Req r) {
        if (r.authorization == null || r.authorization.trim().isEmpty()) {
            throw new Fail(401, "auth", "Authorization required");
        }
        JSONObject user = store.auth(r.authorization);
        if (user == null) {
            throw new Fail(401, "auth", "Invalid id or token");
        }
        return user;
    }

    /** Like me(), but a missing header gives null. */
    private JSONObject maybeMe(Req r) {
        return r.authorization == null || r.authorization.trim().isEmpty() ? null : me(r);
    }

    /** The page asked by page/per_page (Kaminari defaults 1 and 25). */
    private static <T> List<T> page(Req r, Collection<T> records) {
        List<T> all = new ArrayList<>(records);
        int perPage = r.qi("per_page", 25), from = (r.qi("page", 1) - 1) * perPage;
        return from >= all.size() ? new ArrayList<T>() : all.subList(Math.max(0, from), Math.min(all.size(), from + perPage));
    }

    private static Res list(Req r, String key, Collection<JSONObject> records, String keys) throws JSONException {
        return ok(new JSONObject().put(key, Store.picks(page(r, records), keys)));
    }

    /** A one-to-one chat as one of its fans sees it: with that fan's own notification switch, on by default. */
    private static JSONObject chatFor(JSONObject chat, int userId) throws JSONException {
        return Store.pick(chat, Store.CHAT).put("notification_enabled", chat.optBoolean("notification_enabled_" + userId, true));
    }

    private static JSONObject found(Map<Integer, JSONObject> table, int id, String what) {
        JSONObject record = table.get(id);
        if (record == null) {
            throw new Fail(404, what, "not found");
        }
        return record;
    }

    /** A record a request body refers to; 422 if missing. */
    private static JSONObject ref(Map<Integer, JSONObject> table, int id, String field) {
        if (!table.containsKey(id)) {
            throw new Fail(422, field, "does not exist");
        }
        return table.get(id);
    }

    private static boolean inBox(Req r, double lat, double lng) {
        return r.q("box[y_min]") == null || lat >= r.qd("box[y_min]") && lat <= r.qd("box[y_max]")
                && lng >= r.qd("box[x_min]") && lng <= r.qd("box[x_max]");
    }

    private static Comparator<JSONObject> byLong(String key, boolean descending) {
        return (a, b) -> Long.compare(a.optLong(key), b.optLong(key)) * (descending ? -1 : 1);
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    private static String name(JSONObject user) throws JSONException {
        String name = Store.str(user, "display_name");
        return name != null ? name : "Someone";
    }

    // ----- routes

    private void routes() {
        // reference data
        on("GET", "api/v1/teams.json", r -> list(r, "teams", store.teams.values(), Store.TEAM));
        on("GET", "api/v1/matches.json", r -> {
            List<JSONObject> all = new ArrayList<>(store.matches.values());
            all.sort(byLong("game_start", false));
            return list(r, "matches", all, Store.MATCH);
        });
        on("GET", "api/v1/matches/(\\d+).json", r ->
                ok(new JSONObject().put("match", Store.pick(found(store.matches, r.id(1), "match"), Store.MATCH))));
        on("GET", "api/v1/articles.json", r -> {
            List<JSONObject> all = new ArrayList<>(store.articles.values());
            all.sort(byLong("created_at", true));
            return list(r, "articles", all, Store.ARTICLE);
        });
        on("GET", "api/v1/articles/(\\d+).json", r ->
                ok(new JSONObject().put("article", Store.pick(found(store.articles, r.id(1), "article"), Store.ARTICLE))));

        // venues and places
        on("GET", "api/v1/venues.json", r -> {
            maybeMe(r);
            String name = r.q("q[name_cont]");
            List<JSONObject> out = Store.where(store.venues.values(), v ->
                    (name == null || v.getString("name").toLowerCase().contains(name.toLowerCase())) && inBox(r, v.getDouble("lat"), v.getDouble("lng"))
                    && (r.q("near[latitude]") == null || Store.meters(r.qd("near[latitude]"), r.qd("near[longitude]"),
                    v.getDouble("lat"), v.getDouble("lng")) <= r.qd("near[distance]")));
            if (r.q("near[latitude]") != null) {
                out.sort(Comparator.comparingDouble(v -> Store.meters(r.qd("near[latitude]"), r.qd("near[longitude]"),
                        v.optDouble("lat"), v.optDouble("lng"))));
            }
            return list(r, "venues", out, Store.VENUE);
        });
        on("POST", "api/v1/venues.json", r -> {
            JSONObject attrs = r.json();
            attrs.remove("place_id");
            return json(201, new JSONObject().put("venue", Store.pick(store.venueFrom(attrs), Store.VENUE)));
        });
        on("GET", "api/v1/venues/(\\d+).json", r ->
                ok(new JSONObject().put("venue", Store.pick(found(store.venues, r.id(1), "venue"), Store.VENUE))));
        on("GET", "api/v1/venues/(\\d+)/checkins.json", r -> {
            found(store.venues, r.id(1), "venue");
            List<JSONObject> out = Store.where(store.checkins.values(), c -> c.getInt("venue_id") == r.id(1));
            out.sort(byLong("created_at", true));
            out = page(r, out);
            List<Integer> authors = new ArrayList<>();
            for (JSONObject c : out) {
                authors.add(c.getInt("user_id"));
            }
            return ok(new JSONObject().put("checkins", Store.picks(out, Store.CHECKIN)).put("users", store.users(authors)));
        });
        on("GET", "api/v1/places.json", r -> {
            List<JSONObject> matched;
            if (r.q("q[pagetoken]") != null) {
                matched = store.pageTokens.remove(r.q("q[pagetoken]"));
                if (matched == null) {
                    return ok(new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray()));
                }
            } else {
                String type = r.q("q[types]"), keyword = r.q("q[keyword]");
                matched = Store.where(store.places, p -> (type == null || p.getJSONArray("types").toString().contains("\"" + type + "\""))
                        && (keyword == null || p.getString("name").toLowerCase().contains(keyword.toLowerCase())));
                // Places are only sorted by distance from q[location], with no radius limit,
                // unlike a Google nearby search, which keeps its results within the radius asked
                // for.
                if (r.q("q[location]") != null) {
                    String[] at = r.q("q[location]").split(",");
                    matched.sort(Comparator.comparingDouble(p -> Store.meters(Double.parseDouble(at[0]), Double.parseDouble(at[1]),
                            p.optDouble("lat"), p.optDouble("lng"))));
                }
            }
            JSONArray results = new JSONArray();
            // This stub returns at most 5 results per page, where Google's Places search gives up
            // to 20; the rest go behind a next_page_token.
            for (JSONObject p : matched.subList(0, Math.min(5, matched.size()))) {
                results.put(Store.pick(p, "place_id,name,vicinity,types").put("geometry", new JSONObject()
                        .put("location", new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng")))));
            }
            JSONObject out = new JSONObject().put("status", "OK").put("results", results);
            if (matched.size() > 5) {
                // This token can be used at once here, where Google's next_page_token answers
                // INVALID_REQUEST until a short delay has passed.
                String token = store.token();
                store.pageTokens.put(token, new ArrayList<>(matched.subList(5, matched.size())));
                out.put("next_page_token", token);
            }
            return ok(out);
        });
        on("POST", "api/v1/my/checkins.json", r -> {
            JSONObject me = me(r), c = r.json().getJSONObject("checkin");
            JSONObject venue = c.has("venue_attributes") ? store.venueFrom(c.getJSONObject("venue_attributes"))
                    : found(store.venues, c.optInt("venue_id"), "venue");
            long now = System.currentTimeMillis();
            JSONObject checkin = store.add(store.checkins, new JSONObject().put("venue_id", venue.getInt("id"))
                    .put("user_id", me.getInt("id")).put("comment", Store.str(c, "comment")).put("created_at", now).put("updated_at", now));
            store.rate(venue);
            return json(201, new JSONObject().put("checkin", Store.pick(checkin, Store.CHECKIN))
                    .put("venues", new JSONArray().put(Store.pick(venue, Store.VENUE))));
        });

        // users, locations, login
        on("GET", "api/v1/locations.json", r -> {
            me(r);
            return list(r, "users", Store.where(store.users.values(), u -> u.getBoolean("share_location")
                    && u.has("latitude") && inBox(r, u.getDouble("latitude"), u.getDouble("longitude"))), Store.USER);
        });
        on("PUT", "api/v1/registrations/location.json", r -> {
            JSONObject me = me(r), body = r.json(), at = body.getJSONObject("user");
            me.put("latitude", at.getDouble("latitude")).put("longitude", at.getDouble("longitude"));
            if ("true".equals(Store.str(body, "request_checkin"))) {
                suggestCheckin(me);
            }
            return ok(store.login(me));
        });
        on("POST", "api/v1/registrations.json", r -> {
            JSONObject u = r.json().getJSONObject("user");
            if ("AnonymousUser".equals(Store.str(u, "type"))) {
                JSONObject old = Store.first(store.users.values(), o -> "AnonymousUser".equals(o.getString("type"))
                        && o.getString("uuid").equals(Store.str(u, "uuid")));
                return json(201, store.login(old != null ? old : store.newUser("AnonymousUser", Store.str(u, "uuid"))));
            }
            if (Store.str(u, "email") == null || Store.str(u, "email").trim().isEmpty()) {
                throw new Fail(422, "email", "can't be blank");
            }
            if (Store.str(u, "password") == null || Store.str(u, "password").isEmpty()) {
                throw new Fail(422, "password", "can't be blank");
            }
            if (store.userByEmail(Store.str(u, "email")) != null) {
                throw new Fail(422, "email", "has already been taken");
            }
            return json(201, store.login(update(store.newUser("EmailUser", Store.str(u, "uuid")), u)));
        });
        on("PUT", "api/v1/registrations.json", r -> ok(store.login(update(me(r), r.json().getJSONObject("user")))));
        on("DELETE", "api/v1/registrations/services/([^/]+).json", r -> {
            JSONObject me = me(r);
            String type = r.m.group(1);
            for (JSONObject s : store.servicesOf(me.getInt("id"))) {
                if (s.getString("type").equals(type)) {
                    store.services.remove(s.getInt("id"));
                }
            }
            if (type.equals("Contacts")) {
                me.put("contact_ids", new JSONArray());
            } else if (type.equals(FACEBOOK)) {
                me.remove("fb_uid");
            }
            return ok(store.login(me));
        });
        on("POST", "api/v1/sessions.json", r -> {
            JSONObject body = r.json();
            if (!body.has("service")) {
                JSONObject u = body.getJSONObject("user"), user = store.userByEmail(Store.str(u, "email"));
                if (user == null || !user.optString("password").equals(Store.str(u, "password"))) {
                    throw new Fail(422, "email", "Invalid e-mail or password");
                }
                return ok(store.login(user));
            }
            JSONObject s = body.getJSONObject("service");
            String type = s.getString("type"), remoteId = s.getString("remote_id");
            if (!SOCIAL.contains(type)) {
                throw new Fail(422, "type", "is not supported");
            }
            JSONObject old = Store.first(store.services.values(), o -> o.getString("type").equals(type) && o.getString("remote_id").equals(remoteId));
            if (old != null) {
                old.put("token", Store.str(s, "token"));
                return ok(store.login(store.users.get(old.getInt("user_id"))));
            }
            JSONObject user = maybeMe(r);
            if (user == null || "AnonymousUser".equals(user.getString("type"))) {
                user = store.newUser("SocialUser", null);
                user.put("display_name", Store.str(s, "display_name") != null ? Store.str(s, "display_name") : "Fan " + user.getInt("id"));
            }
            store.add(store.services, new JSONObject().put("user_id", user.getInt("id")).put("type", type).put("method", "oauth")
                    .put("remote_id", remoteId).put("token", Store.str(s, "token")).put("status", user == maybeMe(r) ? "Connected" : "Authenticated"));
            if (type.equals(FACEBOOK)) {
                user.put("fb_uid", remoteId);
            }
            return ok(store.login(user));
        });
        on("GET", "api/v2/my/users.json", r -> {
            JSONObject me = me(r);
            String serviceType = r.q("q[services_type_eq]");
            int myId = me.getInt("id");
            return list(r, "users", Store.where(store.users.values(), u -> u.getInt("id") != r.qi("id_not_eq", 0)
                    && !"AnonymousUser".equals(u.getString("type"))
                    && (!"1".equals(r.q("facebook_users")) || store.hasService(u.getInt("id"), FACEBOOK))
                    && (serviceType == null || store.hasService(u.getInt("id"), serviceType))
                    && (!"1".equals(r.q("contacts")) || u.has("hashed_mobile") && contains(me.getJSONArray("contact_ids"), u.getString("hashed_mobile").hashCode()))
                    && (!"1".equals(r.q("q[is_friend_eq]")) || Store.link(store.friends, myId, "friend_id", u.getInt("id")) != null
                    || Store.link(store.friends, u.getInt("id"), "friend_id", myId) != null)), Store.USER);
        });

        // get-togethers
        on("GET", "api/v1/my/get_togethers.json", r -> {
            int myId = me(r).getInt("id");
            return ok(store.bundle(page(r, Store.where(store.gts.values(), gt -> store.visible(gt, myId)
                    && (r.q("q[match_id_eq]") == null || gt.getInt("match_id") == r.qi("q[match_id_eq]", 0)))), myId));
        });
        on("POST", "api/v1/my/get_togethers.json", r -> {
            JSONObject me = me(r), g = r.json().getJSONObject("get_together");
            ref(store.matches, g.optInt("match_id"), "match_id");
            JSONObject gt = store.add(store.gts, new JSONObject().put("match_id", g.getInt("match_id"))
                    .put("uuid", UUID.randomUUID().toString()).put("creator_id", me.getInt("id")).put("private", true));
            store.add(store.atts, new JSONObject().put("get_together_id", gt.getInt("id")).put("user_id", me.getInt("id"))
                    .put("notification_enabled", true).put("attending", true));
            return json(201, store.single(apply(gt, g, me), me.getInt("id")));
        });
        on("GET", "api/v1/my/get_togethers/(\\d+).json", r -> {
            JSONObject me = me(r);
            return ok(store.single(visibleGt(r, me), me.getInt("id")));
        });
        on("PUT", "api/v1/my/get_togethers/(\\d+).json", r -> {
            JSONObject me = me(r), gt = visibleGt(r, me);
            if (store.attendance(gt.getInt("id"), me.getInt("id")) == null && gt.getInt("creator_id") != me.getInt("id")) {
                throw new Fail(403, "get_together", "only members can change it");
            }
            return ok(store.single(apply(gt, r.json().getJSONObject("get_together"), me), me.getInt("id")));
        });
        on("DELETE", "api/v1/my/get_togethers/(\\d+)", r -> {
            JSONObject me = me(r), gt = visibleGt(r, me);
            if (gt.getInt("creator_id") != me.getInt("id")) {
                throw new Fail(403, "get_together", "only the creator can delete it");
            }
            for (JSONObject att : store.attendances(gt.getInt("id"))) {
                store.atts.remove(att.getInt("id"));
            }
            store.gts.remove(gt.getInt("id"));
            return new Res(204, null, null);
        });
        on("POST", "api/v1/my/get_togethers/(\\d+)/attendances.json", r -> {
            JSONObject me = me(r), gt = found(store.gts, r.id(1), "get_together"), body = r.json();
            if (!store.visible(gt, me.getInt("id"))) {
                throw new Fail(403, "get_together", "is private");
            }
            JSONObject att = store.attendance(gt.getInt("id"), me.getInt("id"));
            boolean created = att == null;
            if (created) {
                att = store.add(store.atts, new JSONObject().put("get_together_id", gt.getInt("id")).put("user_id", me.getInt("id")));
            }
            if (!att.optBoolean("attending") && body.optBoolean("attending", true) && gt.getInt("creator_id") != me.getInt("id")) {
                store.notify(gt.getInt("creator_id"), "FriendJoined", name(me) + " joined your meetup for "
                        + store.title(store.matches.get(gt.getInt("match_id"))), gt.getInt("id"));
            }
            att.put("attending", body.optBoolean("attending", true)).put("notification_enabled", body.optBoolean("notification_enabled", true));
            return json(created ? 201 : 200, new JSONObject().put("attendance", Store.pick(att, Store.ATTENDANCE)));
        });
        on("PUT", "api/v1/my/get_togethers/(\\d+)/attendances/(\\d+).json", r -> {
            JSONObject me = me(r), att = found(store.atts, r.id(2), "attendance"), body = r.json();
            if (att.getInt("get_together_id") != r.id(1)) {
                throw new Fail(404, "attendance", "not found");
            }
            if (att.getInt("user_id") != me.getInt("id")) {
                throw new Fail(403, "attendance", "belongs to another user");
            }
            for (String key : new String[] {"attending", "notification_enabled"}) {
                if (body.has(key)) {
                    att.put(key, body.getBoolean(key));
                }
            }
            return ok(new JSONObject().put("attendance", Store.pick(att, Store.ATTENDANCE)));
        });
        on("PUT", "api/v1/my/get_togethers/(\\d+)/notifications/(true|false).json", r -> {
            JSONObject me = me(r), att = store.attendance(found(store.gts, r.id(1), "get_together").getInt("id"), me.getInt("id"));
            if (att == null) {
                throw new Fail(404, "attendance", "not found");
            }
            att.put("notification_enabled", Boolean.parseBoolean(r.m.group(2)));
            return ok(new JSONObject().put("attendance", Store.pick(att, Store.ATTENDANCE)));
        });

        // alerts and their settings
        on("GET", "api/v1/notifications.json", r -> {
            JSONObject me = me(r);
            store.dueAlerts(me);
            List<JSONObject> out = Store.where(store.notes.values(), n -> n.getInt("user_id") == me.getInt("id"));
            Collections.reverse(out);
            out.sort(byLong("created_at", true));
            return list(r, "notifications", out, Store.NOTIFICATION);
        });
        on("PUT", "notify_user/notifications/mark_read.json", r -> {
            JSONObject me = me(r);
            JSONArray ids = r.json().getJSONArray("ids");
            List<JSONObject> marked = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject n = store.notes.get(ids.getInt(i));
                if (n != null && n.getInt("user_id") == me.getInt("id")) {
                    marked.add(n.put("read", true));
                }
            }
            return ok(new JSONObject().put("notifications", Store.picks(marked, Store.NOTIFICATION)));
        });
        on("GET", "notify_user/notifications/subscriptions", r -> subscriptions(me(r)));
        on("PUT", "notify_user/notifications/subscriptions", r -> {
            JSONObject me = me(r);
            List<String> statuses = new ArrayList<>(), types = new ArrayList<>();
            for (String[] pair : form(r.text())) {
                (pair[0].equals("types[][status]") ? statuses : types).add(pair[1]);
            }
            for (int i = 0; i < types.size(); i++) {
                String type = types.get(i);
                if (Arrays.stream(Store.TYPES).noneMatch(known -> known[0].equals(type))) {
                    throw new Fail(422, "type", type + " is not a notification type");
                }
                me.getJSONObject("subs").put(type, i < statuses.size() && statuses.get(i).equals("1"));
            }
            return subscriptions(me);
        });

        // one-to-one chats, blocks, friends
        on("GET", "api/v2/my/chats.json", r -> {
            int myId = me(r).getInt("id");
            // chats with a user I blocked are left out until the block is lifted
            List<JSONObject> out = Store.where(store.chats.values(), c -> (c.getInt("user_id") == myId || c.getInt("participant_id") == myId)
                    && Store.link(store.blocks, myId, "blockee_id", c.getInt("user_id") + c.getInt("participant_id") - myId) == null);
            List<Integer> ids = new ArrayList<>();
            JSONArray chats = new JSONArray();
            for (JSONObject c : out) {
                ids.addAll(Arrays.asList(c.getInt("user_id"), c.getInt("participant_id")));
                chats.put(chatFor(c, myId));
            }
            return ok(new JSONObject().put("chats", chats).put("users", store.users(ids)));
        });
        on("POST", "api/v2/my/chats.json", r -> {
            JSONObject me = me(r);
            int myId = me.getInt("id"), other = ref(store.users, r.json().getJSONObject("chat").getInt("participant_id"), "participant_id").getInt("id");
            if (other == myId) {
                throw new Fail(422, "participant_id", "can't be yourself");
            }
            if (Store.link(store.blocks, other, "blockee_id", myId) != null) {
                throw new Fail(422, "participant_id", "has blocked you");
            }
            JSONObject chat = Store.link(store.chats, myId, "participant_id", other);
            chat = chat != null ? chat : Store.link(store.chats, other, "participant_id", myId);
            boolean created = chat == null;
            if (created) {
                chat = store.add(store.chats, new JSONObject().put("user_id", myId).put("participant_id", other).put("state", "pending")
                        .put("channel_id", UUID.randomUUID().toString()));
                store.notify(other, "RequestedToChat", name(me) + " would like to chat with you", chat.getInt("id"));
            }
            return json(created ? 201 : 200, new JSONObject().put("chat", chatFor(chat, myId))
                    .put("users", store.users(Arrays.asList(myId, other))));
        });
        on("PUT", "api/v2/my/chats/(\\d+).json", r -> {
            JSONObject me = me(r), chat = found(store.chats, r.id(1), "chat"), c = r.json().getJSONObject("chat");
            int myId = me.getInt("id");
            if (chat.getInt("user_id") != myId && chat.getInt("participant_id") != myId) {
                throw new Fail(404, "chat", "not found");
            }
            if (c.has("state")) {
                String state = c.getString("state");
                if (!Arrays.asList("pending", "accepted", "declined").contains(state)) {
                    throw new Fail(422, "state", "is not valid");
                }
                if (chat.getInt("participant_id") != myId) {
                    throw new Fail(403, "state", "only the invited user can answer");
                }
                if (state.equals("accepted") && !state.equals(chat.getString("state"))) {
                    store.notify(chat.getInt("user_id"), "AcceptedChatRequest", name(me) + " accepted your chat request", chat.getInt("id"));
                }
                chat.put("state", state);
            }
            if (c.has("notification_enabled")) {
                chat.put("notification_enabled_" + myId, c.getBoolean("notification_enabled"));
            }
            return ok(new JSONObject().put("chat", chatFor(chat, myId)));
        });
        on("GET", "api/v2/my/blocks.json", r -> {
            int myId = me(r).getInt("id");
            List<JSONObject> out = Store.where(store.blocks.values(), b -> b.getInt("user_id") == myId);
            List<Integer> ids = new ArrayList<>();
            for (JSONObject b : out) {
                ids.add(b.getInt("blockee_id"));
            }
            return ok(new JSONObject().put("blocks", Store.picks(out, "id,user_id,blockee_id")).put("users", store.users(ids)));
        });
        on("POST", "api/v2/my/blocks.json", r -> {
            int myId = me(r).getInt("id");
            int other = ref(store.users, r.json().getJSONObject("block").getInt("blockee_id"), "blockee_id").getInt("id");
            if (other == myId) {
                throw new Fail(422, "blockee_id", "can't be yourself");
            }
            JSONObject block = Store.link(store.blocks, myId, "blockee_id", other);
            if (block != null) {
                return ok(new JSONObject().put("block", Store.pick(block, "id,user_id,blockee_id")));
            }
            block = store.add(store.blocks, new JSONObject().put("user_id", myId).put("blockee_id", other));
            return json(201, new JSONObject().put("block", Store.pick(block, "id,user_id,blockee_id")));
        });
        on("DELETE", "api/v2/my/blocks/(\\d+).json", r -> {
            JSONObject block = found(store.blocks, r.id(1), "block");
            if (block.getInt("user_id") != me(r).getInt("id")) {
                throw new Fail(404, "block", "not found");
            }
            store.blocks.remove(r.id(1));
            return new Res(204, null, null);
        });
        on("POST", "api/v2/my/friends.json", r -> {
            int myId = me(r).getInt("id");
            int other = ref(store.users, r.json().getJSONObject("friend").getInt("friend_id"), "friend_id").getInt("id");
            if (other == myId) {
                throw new Fail(422, "friend_id", "can't be yourself");
            }
            JSONObject friend = Store.link(store.friends, myId, "friend_id", other);
            if (friend != null) {
                return ok(new JSONObject().put("friend", Store.pick(friend, "id,user_id,friend_id")));
            }
            friend = store.add(store.friends, new JSONObject().put("user_id", myId).put("friend_id", other));
            return json(201, new JSONObject().put("friend", Store.pick(friend, "id,user_id,friend_id")));
        });

        // PubNub relay
        on("POST", "pubnub/publish/([^/]+).json", r -> {
            long timetoken = store.timetoken();
            store.channels.computeIfAbsent(r.m.group(1), k -> new ArrayList<>())
                    .add(new JSONObject().put("message", new JSONTokener(r.text()).nextValue()).put("timetoken", timetoken));
            return ok(new JSONObject().put("timetoken", timetoken));
        });
        on("GET", "pubnub/history/([^/]+).json", r -> {
            List<JSONObject> all = store.channels.getOrDefault(r.m.group(1), new ArrayList<>());
            return ok(new JSONObject().put("messages", new JSONArray(all.subList(Math.max(0, all.size() - r.qi("count", 100)), all.size()))));
        });
        // Answers at once with the stored messages after since, where a PubNub subscribe holds the
        // call open until a message arrives or the call times out.
        on("GET", "pubnub/subscribe/([^/]+).json", r -> {
            long since = r.q("since") == null ? 0 : Long.parseLong(r.q("since")), last = since;
            JSONArray out = new JSONArray();
            for (JSONObject message : store.channels.getOrDefault(r.m.group(1), new ArrayList<>())) {
                if (since > 0 && message.getLong("timetoken") > since) {
                    out.put(message);
                    last = message.getLong("timetoken");
                }
            }
            return ok(new JSONObject().put("messages", out).put("timetoken", since > 0 ? last : store.timetoken()));
        });
        on("POST", "pubnub/push/([^/]+).json", r -> {
            JSONObject body = r.json();
            Set<String> devices = store.pushDevices.computeIfAbsent(r.m.group(1), k -> new HashSet<>());
            if (body.getBoolean("enabled")) {
                devices.add(body.getString("device"));
            } else {
                devices.remove(body.getString("device"));
            }
            return ok(new JSONObject().put("channel", r.m.group(1)).put("enabled", body.getBoolean("enabled")));
        });

        // documents the app's menu opens in the browser
        on("GET", "pages/terms.html", r -> page("Terms of use", "By using the app you agree to use it lawfully and to respect other fans."));
        on("GET", "pages/privacy.html", r -> page("Privacy policy", "Your name, photo and location are shown to other fans only as your settings allow."));
        on("GET", "pages/data_collection.html", r -> page("Data collection", "The app sends your location, teams and usage events to the service to find fans and bars near you."));
        on("GET", "pages/license.html", r -> page("Licence", "The app is licensed to you for personal use only."));

        // S3 objects
        on("PUT", "s3/(.+)", r -> {
            String sha = r.exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            // Chunk signatures and the Authorization header are never checked here, whereas S3
            // rejects a request whose signature does not match.
            byte[] bytes = sha != null && sha.startsWith("STREAMING-") ? unchunk(r.body) : r.body;
            store.objects.put(r.m.group(1), bytes);
            String type = r.exchange.getRequestHeaders().getFirst("Content-Type");
            store.objectTypes.put(r.m.group(1), type != null ? type : "application/octet-stream");
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                md5.append(String.format("%02x", b));
            }
            Res res = new Res(200, null, null);
            res.etag = "\"" + md5 + "\"";
            return res;
        });
        on("GET", "s3/(.+)", r -> {
            byte[] bytes = store.objects.get(r.m.group(1));
            if (bytes == null) {
                // The error body is this server's JSON errors object, where S3 answers a missing
                // key with an XML NoSuchKey error document.
                throw new Fail(404, "key", "NoSuchKey");
            }
            return new Res(200, bytes, store.objectTypes.get(r.m.group(1)));
        });
    }

    // ----- call helpers

    /** The get-together of the path's first number, 404 if missing or private to others. */
    private JSONObject visibleGt(Req r, JSONObject me) throws JSONException {
        JSONObject gt = found(store.gts, r.id(1), "get_together");
        if (!store.visible(gt, me.getInt("id"))) {
            throw new Fail(404, "get_together", "not found");
        }
        return gt;
    }

    /** Applies a get_together body: match, privacy, venue (id or venue_attributes) and invitations. */
    private JSONObject apply(JSONObject gt, JSONObject g, JSONObject me) throws JSONException {
        if (g.has("match_id")) {
            gt.put("match_id", ref(store.matches, g.getInt("match_id"), "match_id").getInt("id"));
        }
        if (g.has("private")) {
            gt.put("private", g.getBoolean("private"));
        }
        if (g.has("venue_attributes")) {
            gt.put("venue_id", store.venueFrom(g.getJSONObject("venue_attributes")).getInt("id"));
        } else if (g.has("venue_id") && !g.isNull("venue_id")) {
            gt.put("venue_id", ref(store.venues, g.getInt("venue_id"), "venue_id").getInt("id"));
        }
        for (JSONObject a : Store.list(g.optJSONArray("attendances_attributes"))) {
            int userId = ref(store.users, a.getInt("user_id"), "user_id").getInt("id");
            if (store.attendance(gt.getInt("id"), userId) == null) {
                store.add(store.atts, new JSONObject().put("get_together_id", gt.getInt("id")).put("user_id", userId)
                        .put("notification_enabled", a.optBoolean("notification_enabled", true)).put("attending", a.optBoolean("attending", false)));
                if (userId != me.getInt("id")) {
                    store.notify(userId, "InvitedToGetTogether", name(me) + " invited you to a meetup for "
                            + store.title(store.matches.get(gt.getInt("match_id"))), gt.getInt("id"));
                }
            }
        }
        return gt;
    }

    /** Suggests a check-in at the nearest venue within 100 m, unless that suggestion is still unread. */
    private void suggestCheckin(JSONObject me) throws JSONException {
        JSONObject nearest = null;
        double best = 100;
        for (JSONObject v : store.venues.values()) {
            double d = Store.meters(me.getDouble("latitude"), me.getDouble("longitude"), v.getDouble("lat"), v.getDouble("lng"));
            if (d <= best) {
                best = d;
                nearest = v;
            }
        }
        int venueId = nearest == null ? 0 : nearest.getInt("id");
        if (nearest != null && Store.first(store.notes.values(), n -> n.getInt("user_id") == me.getInt("id") && !n.getBoolean("read")
                && n.getString("type").equals("CheckinSuggest") && n.getJSONObject("params").getInt("action_id") == venueId) == null) {
            store.notify(me.getInt("id"), "CheckinSuggest", "You seem to be near " + nearest.getString("name") + ".", nearest.getInt("id"));
        }
    }

    /** Copies the profile keys of a registration body onto the user. */
    private JSONObject update(JSONObject user, JSONObject u) throws JSONException {
        for (String key : new String[] {"display_name", "profile_picture", "profile_picture_url", "status_message", "hashed_mobile"}) {
            if (u.has(key)) {
                user.put(key, Store.str(u, key));
            }
        }
        for (String key : new String[] {"primary_team_id", "secondary_team_id"}) {
            if (u.has(key)) {
                user.put(key, u.optInt(key));
            }
        }
        for (String key : new String[] {"share_location", "show_name", "show_photo", "map_chat_enabled"}) {
            if (u.has(key)) {
                user.put(key, u.getBoolean(key));
            }
        }
        String email = Store.str(u, "email");
        if (email != null && store.userByEmail(email) != null && store.userByEmail(email) != user) {
            throw new Fail(422, "email", "has already been taken");
        }
        if (email != null) {
            user.put("email", email);
        }
        if (Store.str(u, "password") != null && !Store.str(u, "password").isEmpty()) {
            user.put("password", u.getString("password"));
        }
        if (u.has("contact_ids")) {
            user.put("contact_ids", u.getJSONArray("contact_ids"));
            if (u.getJSONArray("contact_ids").length() > 0 && !store.hasService(user.getInt("id"), "Contacts")) {
                store.add(store.services, new JSONObject().put("user_id", user.getInt("id")).put("type", "Contacts")
                        .put("method", "contacts").put("remote_id", user.getString("uuid")).put("status", "Authenticated"));
            }
        }
        return user;
    }

    private Res subscriptions(JSONObject me) throws JSONException {
        JSONArray out = new JSONArray();
        for (String[] type : Store.TYPES) {
            out.put(new JSONObject().put("type", type[0]).put("description", type[1])
                    .put("status", me.getJSONObject("subs").optBoolean(type[0], true)));
        }
        return ok(new JSONObject().put("subscriptions", out));
    }

    /** The payload of an aws-chunked body ("size;chunk-signature=..\r\n data \r\n" ... "0;..."). */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (in[eol] != '\r') {
                eol++;
            }
            int size = Integer.parseInt(new String(in, pos, eol - pos, StandardCharsets.US_ASCII).split(";")[0], 16);
            if (size == 0) {
                break;
            }
            out.write(in, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }
}

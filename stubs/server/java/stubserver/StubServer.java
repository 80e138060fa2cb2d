package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Catalog.o;
import static stubserver.Catalog.put;

/**
 * A stand-in for the app's backend (the REST API of base/ConnectionInterface), its RSS events feed
 * and the geocoder, which can't be reached here. It does their work in memory: accounts and
 * sign-in tokens, profiles, conditions and guidelines, favourites, weight logs, paged searches of
 * a catalogue loaded from data.json, places by distance, and the 401/422 bodies the app parses.
 * Only the JDK's HTTP server and Gson are used.
 */
public class StubServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8089;
    static final int PASS_MIN = 6;
    static final int DEFAULT_DISTANCE = 25;
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAIAAAD8GO2jAAAAKklEQVR42mPwWR9AU8Qwa"
            + "sGoBaMWjFowasGoBaMWjFowasGoBaMWDBULAJKELExxh8VHAAAAAElFTkSuQmCC");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    final Catalog cat = new Catalog();
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    int nextUserId = 1, nextLogId = 1;

    static class User {
        int id, weightLossFactorId = 1;
        String email, password, firstName, lastName, gender, height, weight, birthdate, activityLevel, zip;
        JsonArray professionIds = new JsonArray();
        List<Integer> subs = new ArrayList<Integer>();
        LinkedHashSet<Long> favorites = new LinkedHashSet<Long>();
        List<WeightLog> logs = new ArrayList<WeightLog>();
    }

    static class Session {
        User user;
        ZonedDateTime expires;
    }

    static class WeightLog {
        int id, weight;
        String loggedAt;
    }

    /** Ends a request with an HTTP error status and a JSON body. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        Fail(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    static Fail fail(int status, String message) {
        return new Fail(status, o("message", message));
    }

    static Fail invalid(String message, List<String> errors) {
        JsonArray a = new JsonArray();
        for (String e : errors) a.add(e);
        return new Fail(422, o("message", message, "full_errors", a));
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        addDemoUser();
    }

    /** Starts a server on the port (0 = a free port). */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stub server on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Points the app (RestService, RSSActivity, Util) at this server. */
    public void pointAppAtMe() {
        System.setProperty("foodcare.api.endpoint", url());
        System.setProperty("foodcare.rss.url", url() + "/events.xml");
        System.setProperty("foodcare.geocoder.url", url() + "/geocode/json?address=");
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stub server listening on " + s.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            InputStream in = ex.getRequestBody();
            while (in.read(new byte[4096]) >= 0) {
                // The app sends everything as query parameters; any body is ignored.
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? url() : "http://" + host;
            Object out;
            if (path.startsWith("/images/")) {
                out = PNG;
                type = "image/png";
            } else if (path.equals("/events.xml")) {
                out = rss();
                type = "application/rss+xml; charset=utf-8";
            } else if (path.equals("/geocode/json")) {
                out = geocode(q.get("address"));
            } else {
                if (!path.startsWith("/api/v2/")) throw fail(404, "Not found: " + path);
                if (ex.getRequestHeaders().getFirst("x-access-token") == null) {
                    throw fail(401, "Missing API key.");
                }
                synchronized (this) {
                    out = api(ex.getRequestMethod(), path.substring("/api/v2/".length()), q, base);
                }
                if (out instanceof Created) {
                    status = 201;
                    out = ((Created) out).body;
                }
            }
            body = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            status = f.status;
            body = f.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            body = o("message", "Server error: " + e).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** A 201 Created answer. */
    static class Created {
        final JsonElement body;

        Created(JsonElement body) {
            this.body = body;
        }
    }

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    static int intParam(Map<String, String> q, String key, int def) {
        try {
            return q.containsKey(key) ? (int) Double.parseDouble(q.get(key)) : def;
        } catch (NumberFormatException e) {
            throw fail(422, "Invalid " + key + ": " + q.get(key));
        }
    }

    static Double doubleParam(Map<String, String> q, String key) {
        try {
            return q.containsKey(key) ? Double.valueOf(q.get(key)) : null;
        } catch (NumberFormatException e) {
            throw fail(422, "Invalid " + key + ": " + q.get(key));
        }
    }

    static JsonObject json(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw fail(422, "Missing parameter " + key + ".");
        try {
            return JsonParser.parseString(v).getAsJsonObject();
        } catch (RuntimeException e) {
            throw fail(422, "Parameter " + key + " is not a JSON object.");
        }
    }

    static String str(JsonObject j, String key) {
        JsonElement e = j == null ? null : j.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** One page of a list. firstPage is the number of the first page (1 for most lists, 0 for some). */
    static <T> List<T> page(List<T> all, Map<String, String> q, int firstPage, int defPerPage) {
        int per = intParam(q, "per_page", defPerPage);
        if (per <= 0) per = defPerPage;
        int index = Math.max(0, intParam(q, "page", firstPage) - firstPage);
        long from = (long) index * per;
        if (from >= all.size()) return Collections.emptyList();
        return all.subList((int) from, (int) Math.min(all.size(), from + per));
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static LocalDate date(String s, String pattern) {
        try {
            return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(pattern, Locale.US)
                    .withResolverStyle(ResolverStyle.STRICT));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- API routing

    static final Pattern ID = Pattern.compile("(users|restaurants|farmers_markets|recipes/edible|edibles|user/weight_logs)/(\\d+)");

    Object api(String method, String p, Map<String, String> q, String base) {
        Matcher m = ID.matcher(p);
        if (m.matches()) {
            String kind = m.group(1);
            long id = Long.parseLong(m.group(2));
            if (kind.equals("users") && method.equals("GET")) return userJson(ownUser(q, id));
            if (kind.equals("users") && method.equals("PUT")) return updateUser(ownUser(q, id), json(q, "user"));
            if (kind.equals("restaurants") && method.equals("GET")) return restaurant(auth(q), id, base);
            if (kind.equals("farmers_markets") && method.equals("GET")) return market(auth(q), id, base);
            if (kind.equals("recipes/edible") && method.equals("GET")) return recipeEdible(auth(q), id, base);
            if (kind.equals("edibles") && method.equals("GET")) return edible(auth(q), id, base);
            if (kind.equals("user/weight_logs") && method.equals("PUT")) return updateLog(auth(q), id, json(q, "weight_log"));
            if (kind.equals("user/weight_logs") && method.equals("DELETE")) return deleteLog(auth(q), id);
        }
        String route = method + " " + p;
        if (route.equals("POST users")) return createUser(json(q, "user"));
        if (route.equals("POST signin")) return signIn(json(q, "user"));
        if (route.equals("DELETE signout")) return signOut(q);
        if (route.equals("POST passwords/reset")) return resetPassword(q.get("email"));
        if (route.equals("GET conditions")) return cat.conditions;
        if (route.equals("GET user/conditions")) return o("conditions", userConditions(auth(q)));
        if (route.equals("PUT user/conditions")) return updateConditions(auth(q), q.get("sub_conditions"));
        if (route.equals("GET user/guidelines")) return o("guidelines", guidelines(auth(q), null, null));
        if (route.equals("GET recipes")) return recipes(auth(q), q, base);
        if (route.equals("GET prepared_dishes")) return groceries(auth(q), q, base);
        if (route.equals("GET user/favorites")) return favorites(auth(q), q, base);
        if (route.equals("PUT user/favorites")) return addFavorite(auth(q), q, base);
        if (route.equals("DELETE user/favorites")) return deleteFavorite(auth(q), q);
        if (route.equals("GET restaurants")) return restaurants(auth(q), q, base);
        if (route.equals("GET farmers_markets/search")) return markets(auth(q), q, base);
        if (route.equals("GET about_pages")) return pageText(auth(q), "about");
        if (route.equals("GET faq_pages")) return pageText(auth(q), "faq");
        if (route.equals("GET hometown_news")) {
            auth(q);
            return o("hometown_news", array(page(cat.news, q, 1, 20)));
        }
        if (route.equals("GET hometown_events")) return events(auth(q), q, base);
        if (route.equals("GET health_resources/tags")) {
            auth(q);
            return o("health_resource_tags", cat.hrTags);
        }
        if (route.equals("GET programs")) return resources(auth(q), q, "Program");
        if (route.equals("GET education_tips")) return resources(auth(q), q, "EducationTip");
        if (route.equals("GET community_champions")) return resources(auth(q), q, "CommunityChampion");
        if (route.equals("GET user/weight_logs")) return logs(auth(q));
        if (route.equals("POST user/weight_logs")) return createLog(auth(q), json(q, "weight_log"));
        throw fail(404, "No route for " + method + " /api/v2/" + p);
    }

    // ---------------------------------------------------------------- accounts

    User auth(Map<String, String> q) {
        Session s = sessions.get(q.get("auth_token"));
        if (s == null || s.expires.isBefore(ZonedDateTime.now(ZoneOffset.UTC))) {
            throw fail(401, "Invalid authentication token.");
        }
        return s.user;
    }

    User ownUser(Map<String, String> q, long id) {
        User u = auth(q);
        if (u.id != id) throw fail(401, "You are not authorized to access this user.");
        return u;
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private void addDemoUser() {
        JsonObject d = cat.data.getAsJsonObject("demo");
        User u = new User();
        u.id = nextUserId++;
        u.email = str(d, "email");
        u.password = str(d, "password");
        u.firstName = str(d, "first_name");
        u.lastName = str(d, "last_name");
        u.gender = str(d, "gender");
        u.height = str(d, "height");
        u.weight = str(d, "weight");
        u.birthdate = str(d, "birthdate");
        u.activityLevel = str(d, "activity_level");
        u.zip = str(d, "zipcode");
        u.weightLossFactorId = d.get("weight_loss_factor_id").getAsInt();
        u.professionIds = d.getAsJsonArray("profession_ids");
        for (JsonElement e : d.getAsJsonArray("sub_condition_ids")) u.subs.add(e.getAsInt());
        for (JsonElement e : d.getAsJsonArray("favorites")) u.favorites.add(e.getAsLong());
        for (JsonElement e : d.getAsJsonArray("weight_logs")) {
            WeightLog w = new WeightLog();
            w.id = nextLogId++;
            w.loggedAt = e.getAsJsonArray().get(0).getAsString();
            w.weight = e.getAsJsonArray().get(1).getAsInt();
            u.logs.add(w);
        }
        users.put(u.id, u);
    }

    /**
     * Checks and applies the profile, zip code and weight loss factor of a create or update
     * request; nothing is applied when a value is bad. Profile keys left out keep their values.
     */
    void applyProfile(User u, JsonObject user, boolean creating, List<String> errors) {
        JsonObject profile = user.has("profile") && user.get("profile").isJsonObject() ? user.getAsJsonObject("profile") : new JsonObject();
        JsonObject addr = user.has("address_attributes") ? user.getAsJsonObject("address_attributes")
                : profile.has("address_attributes") ? profile.getAsJsonObject("address_attributes") : null;
        String zip = str(addr, "zipcode");
        if (zip == null && creating) errors.add("Zipcode can't be blank");
        if (zip != null && !zip.trim().matches("\\d{5}(-?\\d{4})?")) errors.add("Zipcode is not a valid zip code");
        String height = str(profile, "height");
        if (height != null && !(height.trim().matches("\\d{1,3}") && Integer.parseInt(height.trim()) >= 24
                && Integer.parseInt(height.trim()) <= 108)) {
            errors.add("Height must be a whole number of inches between 24 and 108");
        }
        String weight = str(profile, "weight");
        if (weight != null) {
            Double w = null;
            try {
                w = Double.valueOf(weight.trim());
            } catch (NumberFormatException e) {
                // reported below
            }
            if (w == null || w < 40 || w > 1000) errors.add("Weight must be a number of pounds between 40 and 1000");
        }
        String mdy = str(profile, "birthdate_mdy"), bd = str(profile, "birthdate");
        LocalDate birth = null;
        if (mdy != null || bd != null) {
            String b = mdy != null ? mdy : bd;
            birth = b.contains("/") ? date(b, "MM/dd/uuuu") : date(b, "uuuu-MM-dd");
            if (birth == null) errors.add("Birthdate is not a valid date");
            else if (birth.isAfter(LocalDate.now().minusYears(18))) errors.add("You must be at least 18 years old");
        }
        int wlf = user.has("weight_loss_factor_id") ? user.get("weight_loss_factor_id").getAsInt() : u.weightLossFactorId;
        if (wlf < 1 || wlf > cat.list("weight_loss_factors").size()) errors.add("Weight loss factor is not valid");
        if (!errors.isEmpty()) return;
        if (zip != null) u.zip = zip.trim();
        if (height != null) u.height = String.valueOf(Integer.parseInt(height.trim()));
        if (weight != null) u.weight = weight.trim();
        if (birth != null) u.birthdate = birth.toString();
        if (str(profile, "gender") != null) u.gender = str(profile, "gender");
        if (str(profile, "activity_level") != null) u.activityLevel = str(profile, "activity_level");
        if (profile.has("profession_ids") && profile.get("profession_ids").isJsonArray()) {
            u.professionIds = profile.getAsJsonArray("profession_ids");
        }
        u.weightLossFactorId = wlf;
    }

    Object createUser(JsonObject j) {
        List<String> errors = new ArrayList<String>();
        String email = str(j, "email");
        if (email == null || email.trim().isEmpty()) errors.add("Email can't be blank");
        else if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Email is invalid");
        else if (byEmail(email) != null) errors.add("Email has already been taken");
        String password = str(j, "password");
        if (password == null || password.length() < PASS_MIN) {
            errors.add("Password is too short (minimum is " + PASS_MIN + " characters)");
        }
        List<Integer> subs = new ArrayList<Integer>();
        JsonObject profile = j.has("profile") && j.get("profile").isJsonObject() ? j.getAsJsonObject("profile") : null;
        if (profile != null && profile.has("sub_condition_ids") && profile.get("sub_condition_ids").isJsonArray()) {
            for (JsonElement e : profile.getAsJsonArray("sub_condition_ids")) subs.add(e.getAsInt());
        }
        errors.addAll(checkSubConditions(subs));
        User u = new User();
        applyProfile(u, j, true, errors);
        if (!errors.isEmpty()) throw invalid("Account could not be created", errors);
        u.id = nextUserId++;
        u.email = email.trim();
        u.password = password;
        u.firstName = str(j, "first_name");
        u.lastName = str(j, "last_name");
        u.subs = subs;
        users.put(u.id, u);
        return new Created(userJson(u));
    }

    Object signIn(JsonObject j) {
        User u = byEmail(str(j, "email"));
        if (u == null || !u.password.equals(str(j, "password"))) throw fail(401, "Invalid email or password.");
        Session s = new Session();
        s.user = u;
        s.expires = ZonedDateTime.now(ZoneOffset.UTC).plusDays(14).withNano(0);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, s);
        return o("auth_token", token, "expires", DateTimeFormatter.ISO_INSTANT.format(s.expires), "id", String.valueOf(u.id),
                "email", u.email);
    }

    Object signOut(Map<String, String> q) {
        auth(q);
        sessions.remove(q.get("auth_token"));
        return o("message", "Signed out.");
    }

    Object resetPassword(String email) {
        if (byEmail(email) == null) throw fail(404, "No account was found for that email address.");
        return o("message", "Password reset instructions were sent to " + email.trim() + ".");
    }

    JsonObject userJson(User u) {
        JsonArray z = cat.zip(u.zip);
        JsonObject address = o("zipcode", u.zip);
        if (z != null) {
            put(address, "latitude", z.get(0).getAsDouble());
            put(address, "longitude", z.get(1).getAsDouble());
            put(address, "city", z.get(2).getAsString());
            put(address, "state", z.get(3).getAsString());
        }
        JsonArray subs = new JsonArray();
        for (Integer s : u.subs) subs.add(s);
        JsonObject profile = o("gender", u.gender, "height", u.height, "weight", u.weight, "birthdate", u.birthdate,
                "activity_level", u.activityLevel, "profession_ids", u.professionIds, "sub_condition_ids", subs,
                "address_attributes", o("zipcode", u.zip));
        String factor = cat.list("weight_loss_factors").get(u.weightLossFactorId - 1).getAsString();
        return o("id", u.id, "email", u.email, "first_name", u.firstName, "last_name", u.lastName,
                "address", address, "profile", profile, "weight_loss_factor_id", u.weightLossFactorId,
                "weight_loss_factor", o("id", u.weightLossFactorId, "name", factor));
    }

    Object updateUser(User u, JsonObject j) {
        List<String> errors = new ArrayList<String>();
        applyProfile(u, j, false, errors);
        if (!errors.isEmpty()) {
            // The app shows full_errors[1] as the title and full_errors[0] as the message.
            StringBuilder sb = new StringBuilder();
            for (String e : errors) sb.append(sb.length() > 0 ? "\n" : "").append(e).append('.');
            throw invalid("Profile could not be saved", java.util.Arrays.asList(sb.toString(), "Profile Not Saved"));
        }
        return userJson(u);
    }

    // ---------------------------------------------------------------- conditions and guidelines

    List<String> checkSubConditions(List<Integer> ids) {
        List<String> errors = new ArrayList<String>();
        Map<Integer, Integer> perCondition = new HashMap<Integer, Integer>();
        for (Integer id : ids) {
            JsonArray c = cat.subToCondition.get(id);
            if (c == null) {
                errors.add("Sub condition " + id + " does not exist");
                continue;
            }
            int cid = c.get(0).getAsInt();
            Integer n = perCondition.get(cid);
            perCondition.put(cid, n == null ? 1 : n + 1);
            if (n != null && n == 1 && !c.get(3).getAsBoolean()) {
                errors.add("Only one choice is allowed for " + c.get(1).getAsString());
            }
        }
        return errors;
    }

    JsonArray userConditions(User u) {
        JsonArray out = new JsonArray();
        for (JsonElement ce : cat.conditions) {
            JsonObject c = ce.getAsJsonObject().deepCopy();
            JsonArray chosen = new JsonArray();
            for (JsonElement se : c.getAsJsonArray("sub_conditions")) {
                if (u.subs.contains(se.getAsJsonObject().get("id").getAsInt())) chosen.add(se);
            }
            if (chosen.size() == 0) continue;
            c.add("sub_conditions", chosen);
            out.add(c);
        }
        return out;
    }

    Object updateConditions(User u, String param) {
        List<Integer> ids = new ArrayList<Integer>();
        try {
            for (JsonElement e : JsonParser.parseString(param).getAsJsonArray()) {
                ids.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsInt() : e.getAsInt());
            }
        } catch (RuntimeException e) {
            throw fail(422, "sub_conditions must be a JSON array like [{\"id\":109}].");
        }
        List<String> errors = checkSubConditions(ids);
        if (!errors.isEmpty()) {
            JsonArray a = new JsonArray();
            for (String s : errors) a.add(s);
            throw new Fail(422, o("message", "Conditions could not be saved", "errors", o("sub_condition_ids", a)));
        }
        u.subs = new ArrayList<Integer>(new LinkedHashSet<Integer>(ids));
        return o("conditions", userConditions(u));
    }

    /**
     * The guidelines of the user's sub-conditions; for a nutrient named by several, the strictest
     * goal. Fills goals and attributes (when given) for scoring edibles.
     */
    JsonArray guidelines(User u, Map<Integer, Catalog.Goal> goals, List<String> attributes) {
        Map<String, JsonObject> out = new LinkedHashMap<String, JsonObject>();
        if (goals == null) goals = new HashMap<Integer, Catalog.Goal>();
        for (Integer sub : u.subs) {
            JsonArray gl = cat.data.getAsJsonObject("guidelines").getAsJsonArray(String.valueOf(sub));
            if (gl == null) continue;
            for (JsonElement ge : gl) {
                JsonArray g = ge.getAsJsonArray();
                if (g.size() == 1) {
                    String a = g.get(0).getAsString();
                    if (attributes != null && !attributes.contains(a)) attributes.add(a);
                    out.put(a, o("type", "AttributeGuideline", "attribute_name", a));
                    continue;
                }
                int nid = g.get(0).getAsInt();
                Catalog.Goal goal = new Catalog.Goal();
                goal.kind = g.get(1).getAsString();
                goal.day = g.get(2).getAsDouble();
                goal.meal = g.get(3).getAsDouble();
                Catalog.Goal old = goals.get(nid);
                boolean max = goal.kind.equals("max");
                if (old != null && (!old.kind.equals(goal.kind) || (max ? old.meal <= goal.meal : old.meal >= goal.meal))) {
                    continue;
                }
                goals.put(nid, goal);
                JsonArray n = cat.nutrient(nid);
                String sign = max ? "< " : "> ", unit = " " + n.get(3).getAsString();
                out.put("n" + nid, o("type", "NutrientGuideline", "nutrient", Catalog.nutrientJson(n),
                        "nutrient_goal_day", sign + Catalog.num(goal.day) + unit,
                        "nutrient_goal_meal", sign + Catalog.num(goal.meal) + unit));
            }
        }
        return array(new ArrayList<JsonObject>(out.values()));
    }

    // ---------------------------------------------------------------- food

    List<Catalog.Edible> search(List<Catalog.Edible> all, String q) {
        if (q == null || q.trim().isEmpty()) return all;
        List<Catalog.Edible> out = new ArrayList<Catalog.Edible>();
        for (Catalog.Edible e : all) {
            if (e.name.toLowerCase(Locale.US).contains(q.trim().toLowerCase(Locale.US))) out.add(e);
        }
        return out;
    }

    Object recipes(User u, Map<String, String> q, String base) {
        JsonArray a = new JsonArray();
        for (Catalog.Edible e : page(search(cat.recipes, q.get("q")), q, 1, 20)) a.add(cat.recipe(e, base));
        return o("recipes", a);
    }

    Object groceries(User u, Map<String, String> q, String base) {
        JsonArray a = new JsonArray();
        for (Catalog.Edible e : page(search(cat.groceries, q.get("q")), q, 1, 20)) a.add(cat.summary(e, base));
        return o("edibles", a);
    }

    Catalog.Edible findEdible(long id) {
        Catalog.Edible e = cat.edibles.get(id);
        if (e == null) throw fail(404, "Edible " + id + " was not found.");
        return e;
    }

    JsonObject detail(User u, Catalog.Edible e, String base) {
        Map<Integer, Catalog.Goal> goals = new HashMap<Integer, Catalog.Goal>();
        List<String> attributes = new ArrayList<String>();
        guidelines(u, goals, attributes);
        return cat.detail(e, goals, attributes, base);
    }

    Object recipeEdible(User u, long id, String base) {
        Catalog.Edible e = findEdible(id);
        if (e.recipeId == 0) throw fail(404, "Edible " + id + " is not a recipe.");
        return o("edible", detail(u, e, base), "instructions", e.instructions);
    }

    Object edible(User u, long id, String base) {
        return detail(u, findEdible(id), base);
    }

    Object favorites(User u, Map<String, String> q, String base) {
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (Long id : u.favorites) all.add(cat.summary(cat.edibles.get(id), base));
        return o("edibles", array(page(all, q, 1, 50)));
    }

    Object addFavorite(User u, Map<String, String> q, String base) {
        long id = intParam(q, "edible_id", -1);
        Catalog.Edible e = findEdible(id);
        u.favorites.add(id);
        return o("message", "Added to favorites.", "edible", cat.summary(e, base));
    }

    Object deleteFavorite(User u, Map<String, String> q) {
        long id = intParam(q, "edible_id", -1);
        if (!u.favorites.remove(id)) throw fail(404, "Edible " + id + " is not a favorite.");
        return o("message", "Removed from favorites.", "edible_id", id);
    }

    // ---------------------------------------------------------------- places

    /** Search centre from latitude/longitude, or from zip; null for an unknown zip. */
    double[] centre(Map<String, String> q) {
        Double lat = doubleParam(q, "latitude"), lng = doubleParam(q, "longitude");
        if (lat != null && lng != null) return new double[]{lat, lng};
        if (!q.containsKey("zip")) throw fail(422, "Give latitude and longitude, or zip.");
        JsonArray z = cat.zip(q.get("zip"));
        return z == null ? null : new double[]{z.get(0).getAsDouble(), z.get(1).getAsDouble()};
    }

    List<Object[]> near(List<Catalog.Place> places, double[] c, int miles, String name) {
        List<Object[]> out = new ArrayList<Object[]>();
        if (c == null) return out;
        for (Catalog.Place p : places) {
            double d = Catalog.miles(c[0], c[1], p.lat, p.lng);
            if (d > miles) continue;
            if (name != null && !p.name.toLowerCase(Locale.US).contains(name.trim().toLowerCase(Locale.US))) continue;
            out.add(new Object[]{p, d});
        }
        Collections.sort(out, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Double.compare((Double) a[1], (Double) b[1]);
            }
        });
        return out;
    }

    Object restaurants(User u, Map<String, String> q, String base) {
        List<Object[]> found = near(cat.restaurants, centre(q), intParam(q, "distance", DEFAULT_DISTANCE), q.get("name"));
        JsonArray a = new JsonArray();
        for (Object[] r : page(found, q, 1, 20)) a.add(cat.place((Catalog.Place) r[0], (Double) r[1], false, base));
        return o("restaurant_count", found.size(), "restaurants", a);
    }

    /** Distance from the user's zip code, for a place opened by id. */
    double fromUser(User u, Catalog.Place p) {
        JsonArray z = cat.zip(u.zip);
        return z == null ? 0 : Catalog.miles(z.get(0).getAsDouble(), z.get(1).getAsDouble(), p.lat, p.lng);
    }

    Object restaurant(User u, long id, String base) {
        if (id < 1 || id > cat.restaurants.size()) throw fail(404, "Restaurant " + id + " was not found.");
        Catalog.Place p = cat.restaurants.get((int) id - 1);
        return cat.place(p, fromUser(u, p), true, base);
    }

    Object markets(User u, Map<String, String> q, String base) {
        List<Object[]> found = near(cat.markets, centre(q), intParam(q, "distance", DEFAULT_DISTANCE), q.get("q"));
        JsonArray a = new JsonArray();
        for (Object[] r : page(found, q, 1, 20)) a.add(cat.place((Catalog.Place) r[0], (Double) r[1], false, base));
        return o("vendors", a);
    }

    Object market(User u, long id, String base) {
        if (id < 1 || id > cat.markets.size()) throw fail(404, "Farmers market " + id + " was not found.");
        Catalog.Place p = cat.markets.get((int) id - 1);
        return cat.place(p, fromUser(u, p), false, base);
    }

    // ---------------------------------------------------------------- content

    Object pageText(User u, String key) {
        return Catalog.arr(o("id", 1, "page_text", cat.data.get(key).getAsString()));
    }

    Object events(User u, Map<String, String> q, String base) {
        JsonArray a = new JsonArray();
        for (JsonObject e : page(cat.events, q, 1, 10)) a.add(Catalog.withPicture(e, base));
        return o("hometown_events", a);
    }

    /** Health resources of one type and tag; page 0 is the first page. */
    Object resources(User u, Map<String, String> q, String type) {
        int tag = intParam(q, "tags", -1);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject r : cat.resources) {
            if (!r.get("type").getAsString().equals(type)) continue;
            for (JsonElement t : r.getAsJsonArray("tags")) {
                if (t.getAsJsonObject().get("id").getAsInt() == tag) {
                    found.add(r);
                    break;
                }
            }
        }
        return o("health_resources", array(page(found, q, 0, 10)));
    }

    // ---------------------------------------------------------------- weight logs

    JsonObject logJson(User u, WeightLog w) {
        Integer h = null;
        try {
            h = Integer.valueOf(u.height);
        } catch (NumberFormatException e) {
            // no height: BMI 0
        }
        double bmi = h == null || h == 0 ? 0 : Math.round(7030.0 * w.weight / (h * h)) / 10.0;
        return o("id", w.id, "weight", w.weight, "height", h, "bmi", bmi, "logged_at", w.loggedAt);
    }

    Object logs(User u) {
        List<WeightLog> sorted = new ArrayList<WeightLog>(u.logs);
        Collections.sort(sorted, new Comparator<WeightLog>() {
            public int compare(WeightLog a, WeightLog b) {
                int c = b.loggedAt.compareTo(a.loggedAt);
                return c != 0 ? c : b.id - a.id;
            }
        });
        JsonArray a = new JsonArray();
        for (WeightLog w : sorted) a.add(logJson(u, w));
        return o("weight_logs", a);
    }

    /** Reads weight and logged_at ("dd/MM/yyyy" when created, "yyyy-MM-dd" when updated). */
    void readLog(WeightLog w, JsonObject j) {
        List<String> errors = new ArrayList<String>();
        String when = str(j, "logged_at");
        LocalDate d = when == null ? null : when.contains("/") ? date(when, "dd/MM/uuuu") : date(when, "uuuu-MM-dd");
        if (d == null) errors.add("Logged at is not a valid date");
        Double weight = null;
        try {
            weight = Double.valueOf(str(j, "weight"));
        } catch (RuntimeException e) {
            // reported below
        }
        if (weight == null || weight < 40 || weight > 1000) errors.add("Weight must be a number of pounds between 40 and 1000");
        if (!errors.isEmpty()) throw invalid("Weight log could not be saved", errors);
        w.loggedAt = d.toString();
        w.weight = (int) Math.round(weight);
    }

    Object createLog(User u, JsonObject j) {
        WeightLog w = new WeightLog();
        readLog(w, j);
        w.id = nextLogId++;
        u.logs.add(w);
        return new Created(o("weight_log", logJson(u, w)));
    }

    WeightLog findLog(User u, long id) {
        for (WeightLog w : u.logs) {
            if (w.id == id) return w;
        }
        throw fail(404, "Weight log " + id + " was not found.");
    }

    Object updateLog(User u, long id, JsonObject j) {
        WeightLog w = findLog(u, id);
        readLog(w, j);
        return o("weight_log", logJson(u, w));
    }

    Object deleteLog(User u, long id) {
        u.logs.remove(findLog(u, id));
        return o("message", "Weight log deleted.", "id", id);
    }

    // ---------------------------------------------------------------- RSS feed and geocoder

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    String rss() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Community Events</title><link>http://events.example/</link><description>Upcoming events</description>\n");
        for (JsonElement e : cat.list("rss")) {
            JsonArray r = e.getAsJsonArray();
            sb.append("<item><title>").append(xml(r.get(0).getAsString())).append("</title><link>")
                    .append(xml(r.get(1).getAsString())).append("</link><start>").append(r.get(2).getAsString())
                    .append("</start><end>").append(r.get(3).getAsString()).append("</end></item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    /** Coordinates of the last known 5-digit zip code in the address, else of a known city name. */
    JsonObject geocode(String address) {
        String zip = null;
        if (address != null) {
            Matcher m = Pattern.compile("(?<!\\d)\\d{5}(?!\\d)").matcher(address);
            while (m.find()) {
                if (cat.zips.containsKey(m.group())) zip = m.group();
            }
            if (zip == null) {
                for (Map.Entry<String, JsonElement> c : cat.data.getAsJsonObject("cities").entrySet()) {
                    if (address.toLowerCase(Locale.US).contains(c.getKey())) zip = c.getValue().getAsString();
                }
            }
        }
        if (zip == null) return o("status", "ZERO_RESULTS", "results", new JsonArray());
        JsonArray z = cat.zips.get(zip);
        JsonObject loc = o("lat", z.get(0).getAsDouble(), "lng", z.get(1).getAsDouble());
        return o("status", "OK", "results", Catalog.arr(o("formatted_address",
                z.get(2).getAsString() + ", " + z.get(3).getAsString() + " " + zip + ", USA",
                "geometry", o("location", loc, "location_type", "APPROXIMATE"))));
    }
}

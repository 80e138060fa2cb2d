package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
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
import java.util.Arrays;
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

/**
 * A stand-in for the app's backend (the REST API of base/ConnectionInterface), its RSS events feed
 * and the geocoder, which can't be reached here. It does their work in memory: accounts and
 * sign-in tokens, profiles, conditions and guidelines, favourites, weight logs, paged searches of
 * a catalogue loaded from data.json (see Catalog), places by distance, and the 401/422 bodies the
 * app parses. Only the JDK's HTTP server and Gson are used.
 */
public class StubServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8089;
    static final int PASS_MIN = 6;
    static final int DEFAULT_DISTANCE = 25;
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAIAAAD8GO2jAAAAKklEQVR42mPwWR9AU8Qwa"
            + "sGoBaMWjFowasGoBaMWjFowasGoBaMWDBULAJKELExxh8VHAAAAAElFTkSuQmCC");
    /** API routes that need no auth_token. */
    static final List<String> PUBLIC = Arrays.asList("POST users", "POST signin", "POST passwords/reset", "GET conditions");
    static final Pattern ID = Pattern.compile("(users|restaurants|recipes/edible|edibles|user/weight_logs)/(\\d+)");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    final Catalog cat;
    final Gson gson = new Gson();
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<String, Object[]> sessions = new HashMap<String, Object[]>();
    int nextUserId = 1, nextLogId = 1;
    /** The path and query of the last request received, for tests. */
    public volatile String lastRequest;

    static class User {
        int id, weightLossFactorId = 1;
        String email, password, firstName, lastName, gender, height, weight, birthdate, activityLevel, zip;
        JsonArray professionIds = new JsonArray();
        List<Integer> subs = new ArrayList<Integer>();
        LinkedHashSet<Long> favorites = new LinkedHashSet<Long>();
        List<int[]> logs = new ArrayList<int[]>();
        Map<Integer, String> logDates = new HashMap<Integer, String>();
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

    /** A 201 Created answer. */
    static class Created {
        final JsonElement body;

        Created(JsonElement body) {
            this.body = body;
        }
    }

    static Fail fail(int status, String message) {
        return new Fail(status, o("message", message));
    }

    Fail invalid(String message, List<String> errors) {
        return new Fail(422, o("message", message, "full_errors", gson.toJsonTree(errors)));
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        cat = new Catalog(url());
        JsonObject demo = cat.data.getAsJsonObject("demo");
        User u = users.get(((JsonObject) ((Created) createUser(demo)).body).get("id").getAsInt());
        for (JsonElement e : demo.getAsJsonArray("favorites")) u.favorites.add(e.getAsLong());
        for (JsonElement e : demo.getAsJsonArray("weight_logs")) createLog(u, e.getAsJsonObject());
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
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) >= 0; ) {
                form.write(buf, 0, n);
            }
            String path = ex.getRequestURI().getPath();
            lastRequest = ex.getRequestURI().toString();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // The app sends query parameters, and sign-in and create-user their credentials as form
            // fields in the body; a backend reads both alike.
            String formType = ex.getRequestHeaders().getFirst("Content-Type");
            if (formType != null && formType.startsWith("application/x-www-form-urlencoded")) {
                q.putAll(query(form.toString("UTF-8")));
            }
            Object out;
            if (path.startsWith("/images/")) {
                out = PNG;
                type = "image/png";
            } else if (path.equals("/events.xml")) {
                out = rss();
                type = "application/rss+xml; charset=utf-8";
            } else if (path.equals("/geocode/json")) {
                out = geocode(q.get("address"));
            } else if (!path.startsWith("/api/v2/")) {
                throw fail(404, "Not found: " + path);
            } else if (ex.getRequestHeaders().getFirst("x-access-token") == null) {
                throw fail(401, "Missing API key.");
            } else {
                synchronized (this) {
                    out = api(ex.getRequestMethod(), path.substring("/api/v2/".length()), q);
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

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    static Double number(Map<String, String> q, String key) {
        try {
            return q.containsKey(key) ? Double.valueOf(q.get(key)) : null;
        } catch (NumberFormatException e) {
            throw fail(422, "Invalid " + key + ": " + q.get(key));
        }
    }

    static int intParam(Map<String, String> q, String key, int def) {
        Double d = number(q, key);
        return d == null ? def : d.intValue();
    }

    static JsonObject json(Map<String, String> q, String key) {
        try {
            return JsonParser.parseString(q.get(key)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw fail(422, "Parameter " + key + " must be a JSON object.");
        }
    }

    static String str(JsonObject j, String key) {
        JsonElement e = j == null ? null : j.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    /** One page of a list; firstPage is the number of the first page (1 for most lists, 0 for some). */
    static <T> List<T> page(List<T> all, Map<String, String> q, int firstPage, int defPerPage) {
        int per = intParam(q, "per_page", defPerPage);
        per = per <= 0 ? defPerPage : per;
        long from = (long) Math.max(0, intParam(q, "page", firstPage) - firstPage) * per;
        return from >= all.size() ? Collections.<T>emptyList() : all.subList((int) from, (int) Math.min(all.size(), from + per));
    }

    JsonArray array(List<?> items) {
        return gson.toJsonTree(items).getAsJsonArray();
    }

    static LocalDate date(String s, String pattern) {
        try {
            return LocalDate.parse(s, DateTimeFormatter.ofPattern(pattern, Locale.US).withResolverStyle(ResolverStyle.STRICT));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- API routing

    Object api(String method, String p, Map<String, String> q) {
        String route = method + " " + p;
        User u = PUBLIC.contains(route) ? null : auth(q);
        Matcher m = ID.matcher(p);
        if (m.matches()) {
            route = method + " " + m.group(1) + "/{id}";
            long id = Long.parseLong(m.group(2));
            if (route.startsWith("GET users") || route.startsWith("PUT users")) {
                if (u.id != id) throw fail(401, "You are not authorized to access this user.");
                return method.equals("GET") ? userJson(u) : updateUser(u, json(q, "user"));
            }
            if (route.equals("GET restaurants/{id}")) {
                if (id < 1 || id > cat.restaurants.size()) throw fail(404, "Restaurant " + id + " was not found.");
                Catalog.Place r = cat.restaurants.get((int) id - 1);
                JsonArray z = cat.zip(u.zip);
                double miles = z == null ? 0 : Catalog.miles(z.get(0).getAsDouble(), z.get(1).getAsDouble(), r.lat, r.lng);
                return cat.place(r, miles, true, needs(u));
            }
            if (route.equals("GET recipes/edible/{id}")) {
                Catalog.Edible e = edible(id);
                if (e.recipeId == 0) throw fail(404, "Edible " + id + " is not a recipe.");
                return o("edible", detail(u, e), "instructions", e.instructions);
            }
            if (route.equals("GET edibles/{id}")) return detail(u, edible(id));
            if (route.equals("PUT user/weight_logs/{id}")) return o("weight_log", readLog(u, findLog(u, id), json(q, "weight_log")));
            if (route.equals("DELETE user/weight_logs/{id}")) {
                u.logs.remove(findLog(u, id));
                return o("message", "Weight log deleted.", "id", id);
            }
        }
        if (route.equals("POST users")) return createUser(json(q, "user"));
        if (route.equals("POST signin")) return signIn(json(q, "user"));
        if (route.equals("DELETE signout")) {
            sessions.remove(q.get("auth_token"));
            return o("message", "Signed out.");
        }
        if (route.equals("POST passwords/reset")) {
            if (byEmail(q.get("email")) == null) throw fail(404, "No account was found for that email address.");
            return o("message", "Password reset instructions were sent to " + q.get("email").trim() + ".");
        }
        if (route.equals("GET conditions")) return cat.conditions;
        if (route.equals("GET user/conditions")) return o("conditions", userConditions(u));
        if (route.equals("PUT user/conditions")) return updateConditions(u, q.get("sub_conditions"));
        if (route.equals("GET user/guidelines")) return o("guidelines", guidelines(u, null, null));
        if (route.equals("GET recipes") || route.equals("GET prepared_dishes")) {
            boolean recipes = p.equals("recipes");
            JsonArray a = new JsonArray();
            String s = q.containsKey("q") ? q.get("q").trim().toLowerCase(Locale.US) : "";
            List<Catalog.Edible> found = new ArrayList<Catalog.Edible>();
            for (Catalog.Edible e : recipes ? cat.recipes : cat.groceries) {
                if (e.name.toLowerCase(Locale.US).contains(s)) found.add(e);
            }
            Catalog.Needs needs = needs(u);
            for (Catalog.Edible e : page(found, q, 1, 20)) a.add(recipes ? cat.recipe(e, needs) : cat.summary(e, needs));
            return o(recipes ? "recipes" : "edibles", a);
        }
        if (route.equals("GET user/favorites")) {
            List<JsonObject> all = new ArrayList<JsonObject>();
            Catalog.Needs needs = needs(u);
            for (Long id : u.favorites) all.add(cat.summary(cat.edibles.get(id), needs));
            return o("edibles", array(page(all, q, 1, 50)));
        }
        if (route.equals("PUT user/favorites")) {
            Catalog.Edible e = edible(intParam(q, "edible_id", -1));
            u.favorites.add(e.id);
            return o("message", "Added to favorites.", "edible", cat.summary(e, needs(u)));
        }
        if (route.equals("DELETE user/favorites")) {
            long id = intParam(q, "edible_id", -1);
            if (!u.favorites.remove(id)) throw fail(404, "Edible " + id + " is not a favorite.");
            return o("message", "Removed from favorites.", "edible_id", id);
        }
        if (route.equals("GET restaurants") || route.equals("GET farmers_markets/search")) {
            boolean markets = p.startsWith("farmers");
            List<Object[]> found = near(markets ? cat.markets : cat.restaurants, q, q.get(markets ? "q" : "name"));
            JsonArray a = new JsonArray();
            Catalog.Needs needs = needs(u);
            for (Object[] r : page(found, q, 1, 20)) a.add(cat.place((Catalog.Place) r[0], (Double) r[1], false, needs));
            return markets ? o("vendors", a) : o("restaurant_count", found.size(), "restaurants", a);
        }
        if (route.equals("GET about_pages") || route.equals("GET faq_pages")) {
            return Catalog.arr(o("id", 1, "page_text", cat.data.get(p.startsWith("faq") ? "faq" : "about").getAsString()));
        }
        if (route.equals("GET hometown_news")) return o("hometown_news", array(page(cat.news, q, 1, 20)));
        if (route.equals("GET hometown_events")) return o("hometown_events", array(page(cat.events, q, 1, 10)));
        if (route.equals("GET health_resources/tags")) return o("health_resource_tags", cat.hrTags);
        if (route.equals("GET programs")) return resources(q, "Program");
        if (route.equals("GET education_tips")) return resources(q, "EducationTip");
        if (route.equals("GET community_champions")) return resources(q, "CommunityChampion");
        if (route.equals("GET user/weight_logs")) return logs(u);
        if (route.equals("POST user/weight_logs")) return new Created(o("weight_log", createLog(u, json(q, "weight_log"))));
        throw fail(404, "No route for " + method + " /api/v2/" + p);
    }

    // ---------------------------------------------------------------- accounts

    User auth(Map<String, String> q) {
        Object[] s = sessions.get(q.get("auth_token"));
        if (s == null || ((ZonedDateTime) s[1]).isBefore(ZonedDateTime.now(ZoneOffset.UTC))) {
            throw fail(401, "Invalid authentication token.");
        }
        return (User) s[0];
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    /**
     * Checks and applies the profile, zip code and weight loss factor of a create or update
     * request; nothing is applied when a value is bad. Keys left out keep their values.
     */
    void applyProfile(User u, JsonObject user, boolean creating, List<String> errors) {
        JsonObject profile = user.get("profile") instanceof JsonObject ? user.getAsJsonObject("profile") : new JsonObject();
        JsonElement addr = user.has("address_attributes") ? user.get("address_attributes") : profile.get("address_attributes");
        String zip = addr instanceof JsonObject ? str((JsonObject) addr, "zipcode") : null;
        if (zip == null && creating) errors.add("Zipcode can't be blank");
        if (zip != null && !zip.matches("\\d{5}(-?\\d{4})?")) errors.add("Zipcode is not a valid zip code");
        String height = str(profile, "height");
        if (height != null && !(height.matches("\\d{2,3}") && Integer.parseInt(height) >= 24 && Integer.parseInt(height) <= 108)) {
            errors.add("Height must be a whole number of inches between 24 and 108");
        }
        String weight = str(profile, "weight");
        if (weight != null && !validWeight(weight)) errors.add("Weight must be a number of pounds between 40 and 1000");
        String b = str(profile, "birthdate_mdy") != null ? str(profile, "birthdate_mdy") : str(profile, "birthdate");
        LocalDate birth = b == null ? null : b.contains("/") ? date(b, "MM/dd/uuuu") : date(b, "uuuu-MM-dd");
        if (b != null && birth == null) errors.add("Birthdate is not a valid date");
        if (birth != null && birth.isAfter(LocalDate.now().minusYears(18))) errors.add("You must be at least 18 years old");
        int wlf = user.has("weight_loss_factor_id") ? user.get("weight_loss_factor_id").getAsInt() : u.weightLossFactorId;
        if (wlf < 1 || wlf > cat.list("weight_loss_factors").size()) errors.add("Weight loss factor is not valid");
        if (!errors.isEmpty()) return;
        u.zip = zip != null ? zip : u.zip;
        u.height = height != null ? String.valueOf(Integer.parseInt(height)) : u.height;
        u.weight = weight != null ? weight : u.weight;
        u.birthdate = birth != null ? birth.toString() : u.birthdate;
        u.gender = str(profile, "gender") != null ? str(profile, "gender") : u.gender;
        u.activityLevel = str(profile, "activity_level") != null ? str(profile, "activity_level") : u.activityLevel;
        if (profile.get("profession_ids") instanceof JsonArray) u.professionIds = profile.getAsJsonArray("profession_ids");
        u.weightLossFactorId = wlf;
    }

    static boolean validWeight(String w) {
        try {
            double d = Double.parseDouble(w);
            return d >= 40 && d <= 1000;
        } catch (RuntimeException e) {
            return false;
        }
    }

    Object createUser(JsonObject j) {
        List<String> errors = new ArrayList<String>();
        String email = str(j, "email"), password = str(j, "password");
        if (email == null || email.isEmpty()) errors.add("Email can't be blank");
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Email is invalid");
        else if (byEmail(email) != null) errors.add("Email has already been taken");
        if (password == null || password.length() < PASS_MIN) {
            errors.add("Password is too short (minimum is " + PASS_MIN + " characters)");
        }
        List<Integer> subs = new ArrayList<Integer>();
        JsonElement ids = j.get("profile") instanceof JsonObject ? j.getAsJsonObject("profile").get("sub_condition_ids") : null;
        if (ids instanceof JsonArray) {
            for (JsonElement e : (JsonArray) ids) subs.add(e.getAsInt());
        }
        errors.addAll(checkSubConditions(subs));
        User u = new User();
        applyProfile(u, j, true, errors);
        if (!errors.isEmpty()) throw invalid("Account could not be created", errors);
        u.id = nextUserId++;
        u.email = email;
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
        ZonedDateTime expires = ZonedDateTime.now(ZoneOffset.UTC).plusDays(14).withNano(0);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Object[]{u, expires});
        return o("auth_token", token, "expires", DateTimeFormatter.ISO_INSTANT.format(expires), "id", String.valueOf(u.id));
    }

    JsonObject userJson(User u) {
        JsonArray z = cat.zip(u.zip);
        JsonObject address = z == null ? o("zipcode", u.zip) : o("zipcode", u.zip, "latitude", z.get(0).getAsDouble(),
                "longitude", z.get(1).getAsDouble(), "city", z.get(2).getAsString(), "state", z.get(3).getAsString());
        JsonObject profile = o("gender", u.gender, "height", u.height, "weight", u.weight, "birthdate", u.birthdate,
                "activity_level", u.activityLevel, "profession_ids", u.professionIds, "sub_condition_ids", array(u.subs),
                "address_attributes", o("zipcode", u.zip));
        String factor = cat.list("weight_loss_factors").get(u.weightLossFactorId - 1).getAsString();
        return o("id", u.id, "email", u.email, "first_name", u.firstName, "last_name", u.lastName,
                "address", address, "profile", profile, "weight_loss_factor_id", u.weightLossFactorId,
                "weight_loss_factor", o("id", u.weightLossFactorId, "name", factor));
    }

    Object updateUser(User u, JsonObject j) {
        List<String> errors = new ArrayList<String>();
        applyProfile(u, j, false, errors);
        if (errors.isEmpty()) return userJson(u);
        // The app shows full_errors[1] as the title and full_errors[0] as the message.
        StringBuilder sb = new StringBuilder();
        for (String e : errors) sb.append(sb.length() > 0 ? "\n" : "").append(e).append('.');
        throw invalid("Profile could not be saved", Arrays.asList(sb.toString(), "Profile Not Saved"));
    }

    // ---------------------------------------------------------------- conditions and guidelines

    List<String> checkSubConditions(List<Integer> ids) {
        List<String> errors = new ArrayList<String>();
        List<Integer> seen = new ArrayList<Integer>();
        for (Integer id : ids) {
            JsonArray c = cat.subToCondition.get(id);
            if (c == null) {
                errors.add("Sub condition " + id + " does not exist");
            } else if (seen.contains(c.get(0).getAsInt()) && !c.get(3).getAsBoolean()) {
                errors.add("Only one choice is allowed for " + c.get(1).getAsString());
            } else {
                seen.add(c.get(0).getAsInt());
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
            c.add("sub_conditions", chosen);
            if (chosen.size() > 0) out.add(c);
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
            throw new Fail(422, o("message", "Conditions could not be saved", "errors", o("sub_condition_ids", array(errors))));
        }
        u.subs = new ArrayList<Integer>(new LinkedHashSet<Integer>(ids));
        return o("conditions", userConditions(u));
    }

    /**
     * The guidelines of the user's sub-conditions, with the strictest goal for a nutrient named by
     * several. Fills goals and attributes, when given, for scoring edibles.
     */
    JsonArray guidelines(User u, Map<Integer, Catalog.Goal> goals, List<String> attributes) {
        Map<String, JsonObject> out = new LinkedHashMap<String, JsonObject>();
        goals = goals == null ? new HashMap<Integer, Catalog.Goal>() : goals;
        for (Integer sub : u.subs) {
            JsonArray gl = cat.data.getAsJsonObject("guidelines").getAsJsonArray(String.valueOf(sub));
            for (JsonElement ge : gl == null ? new JsonArray() : gl) {
                JsonArray g = ge.getAsJsonArray();
                if (g.size() == 1) {
                    String a = g.get(0).getAsString();
                    if (attributes != null && !attributes.contains(a)) attributes.add(a);
                    out.put(a, o("type", "AttributeGuideline", "attribute_name", a));
                    continue;
                }
                int nid = g.get(0).getAsInt();
                Catalog.Goal goal = new Catalog.Goal(g.get(1).getAsString(), g.get(3).getAsDouble());
                boolean max = goal.kind.equals("max");
                Catalog.Goal old = goals.get(nid);
                if (old != null && (!old.kind.equals(goal.kind) || (max ? old.meal <= goal.meal : old.meal >= goal.meal))) continue;
                goals.put(nid, goal);
                JsonArray n = cat.nutrient(nid);
                String sign = max ? "< " : "> ", unit = " " + n.get(3).getAsString();
                out.put("n" + nid, o("type", "NutrientGuideline", "nutrient", Catalog.nutrientJson(n),
                        "nutrient_goal_day", sign + Catalog.num(g.get(2).getAsDouble()) + unit,
                        "nutrient_goal_meal", sign + Catalog.num(goal.meal) + unit));
            }
        }
        return array(new ArrayList<JsonObject>(out.values()));
    }

    // ---------------------------------------------------------------- food, places, resources

    Catalog.Edible edible(long id) {
        Catalog.Edible e = cat.edibles.get(id);
        if (e == null) throw fail(404, "Edible " + id + " was not found.");
        return e;
    }

    JsonObject detail(User u, Catalog.Edible e) {
        return cat.detail(e, needs(u));
    }

    /** The goals and attributes of the user's guidelines, for scoring edibles. */
    Catalog.Needs needs(User u) {
        Catalog.Needs needs = new Catalog.Needs();
        guidelines(u, needs.goals, needs.attributes);
        return needs;
    }

    /** Places within distance miles of latitude/longitude or of a zip code, nearest first: {place, miles}. */
    List<Object[]> near(List<Catalog.Place> places, Map<String, String> q, String name) {
        Double lat = number(q, "latitude"), lng = number(q, "longitude");
        if ((lat == null || lng == null) && !q.containsKey("zip")) throw fail(422, "Give latitude and longitude, or zip.");
        JsonArray z = lat != null && lng != null ? null : cat.zip(q.get("zip"));
        List<Object[]> out = new ArrayList<Object[]>();
        if (z != null) {
            lat = z.get(0).getAsDouble();
            lng = z.get(1).getAsDouble();
        } else if (lat == null || lng == null) {
            return out;
        }
        int miles = intParam(q, "distance", DEFAULT_DISTANCE);
        for (Catalog.Place p : places) {
            double d = Catalog.miles(lat, lng, p.lat, p.lng);
            if (d <= miles && (name == null || p.name.toLowerCase(Locale.US).contains(name.trim().toLowerCase(Locale.US)))) {
                out.add(new Object[]{p, d});
            }
        }
        Collections.sort(out, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Double.compare((Double) a[1], (Double) b[1]);
            }
        });
        return out;
    }

    /** Health resources of one type and tag; page 0 is the first page. */
    Object resources(Map<String, String> q, String type) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject r : cat.resources) {
            for (JsonElement t : r.getAsJsonArray("tags")) {
                if (r.get("type").getAsString().equals(type) && t.getAsJsonObject().get("id").getAsInt() == intParam(q, "tags", -1)) {
                    found.add(r);
                }
            }
        }
        return o("health_resources", array(page(found, q, 0, 10)));
    }

    // ---------------------------------------------------------------- weight logs: {id, weight} and a date

    JsonObject logJson(User u, int[] w) {
        int h = u.height == null ? 0 : Integer.parseInt(u.height);
        double bmi = h == 0 ? 0 : Math.round(7030.0 * w[1] / (h * h)) / 10.0;
        return o("id", w[0], "weight", w[1], "height", h, "bmi", bmi, "logged_at", u.logDates.get(w[0]));
    }

    Object logs(final User u) {
        List<int[]> sorted = new ArrayList<int[]>(u.logs);
        Collections.sort(sorted, new Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                int c = u.logDates.get(b[0]).compareTo(u.logDates.get(a[0]));
                return c != 0 ? c : b[0] - a[0];
            }
        });
        JsonArray a = new JsonArray();
        for (int[] w : sorted) a.add(logJson(u, w));
        return o("weight_logs", a);
    }

    /** Reads weight and logged_at ("dd/MM/yyyy" when created, "yyyy-MM-dd" when updated). */
    JsonObject readLog(User u, int[] w, JsonObject j) {
        List<String> errors = new ArrayList<String>();
        String when = str(j, "logged_at"), weight = str(j, "weight");
        LocalDate d = when == null ? null : when.contains("/") ? date(when, "dd/MM/uuuu") : date(when, "uuuu-MM-dd");
        if (d == null) errors.add("Logged at is not a valid date");
        if (weight == null || !validWeight(weight)) errors.add("Weight must be a number of pounds between 40 and 1000");
        if (!errors.isEmpty()) throw invalid("Weight log could not be saved", errors);
        w[1] = (int) Math.round(Double.parseDouble(weight));
        u.logDates.put(w[0], d.toString());
        return logJson(u, w);
    }

    JsonObject createLog(User u, JsonObject j) {
        int[] w = {nextLogId, 0};
        JsonObject out = readLog(u, w, j);
        nextLogId++;
        u.logs.add(w);
        return out;
    }

    int[] findLog(User u, long id) {
        for (int[] w : u.logs) {
            if (w[0] == id) return w;
        }
        throw fail(404, "Weight log " + id + " was not found.");
    }

    // ---------------------------------------------------------------- RSS feed and geocoder

    String rss() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Community Events</title><link>http://events.example/</link><description>Upcoming events</description>\n");
        for (JsonElement e : cat.list("rss")) {
            JsonArray r = e.getAsJsonArray();
            sb.append("<item><title>").append(r.get(0).getAsString().replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</title><link>").append(r.get(1).getAsString()).append("</link><start>").append(r.get(2).getAsString())
                    .append("</start>").append(r.get(3).getAsString().isEmpty() ? "" : "<end>" + r.get(3).getAsString() + "</end>")
                    .append("</item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    /** Coordinates of the last known 5-digit zip code in the address, else of a known city name. */
    JsonObject geocode(String address) {
        // In this stub, a lookup finds a place only when the address contains a 5-digit zip code
        // from data.json's zip table, or the name of a city from its cities table. The answer then
        // gives that zip's stored coordinates, holds at most one result, and its location_type is
        // always APPROXIMATE. A geocoding web service that answers in this JSON shape instead
        // resolves full street addresses, can return several results, and can give exact ROOFTOP
        // locations.
        String zip = null, a = address == null ? "" : address.toLowerCase(Locale.US);
        Matcher m = Pattern.compile("(?<!\\d)\\d{5}(?!\\d)").matcher(a);
        while (m.find()) {
            zip = cat.zips.containsKey(m.group()) ? m.group() : zip;
        }
        for (Map.Entry<String, JsonElement> c : cat.data.getAsJsonObject("cities").entrySet()) {
            zip = zip == null && a.contains(c.getKey()) ? c.getValue().getAsString() : zip;
        }
        if (zip == null) return o("status", "ZERO_RESULTS", "results", new JsonArray());
        JsonArray z = cat.zips.get(zip);
        return o("status", "OK", "results", Catalog.arr(o("formatted_address", z.get(2).getAsString() + ", "
                + z.get(3).getAsString() + " " + zip + ", USA", "geometry", o("location",
                o("lat", z.get(0).getAsDouble(), "lng", z.get(1).getAsDouble()), "location_type", "APPROXIMATE"))));
    }
}

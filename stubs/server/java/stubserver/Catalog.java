package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Catalogue of the stand-in server (see StubServer): read from data.json beside this class, with
 * the repetitive rows (recipes, groceries, dishes, restaurants, nutrition values) generated here.
 * Image URLs are written as paths ("/images/...") and made absolute by the JSON builders.
 */
class Catalog {

    /** Score bands of the app's NutritionInfo: passing 100, 95-99, 75-94, 50-74, 0-49, missing. */
    static final double[] BANDS = {1.0, 0.97, 0.85, 0.62, 0.3, -1.0};
    static final String[] FLAG_NAMES = {"vegetarian", "vegan", "gluten_free"};

    final JsonObject data;
    final Map<String, JsonArray> zips = new HashMap<String, JsonArray>();
    final List<JsonArray> nutrients = new ArrayList<JsonArray>();
    final JsonArray conditions = new JsonArray();
    /** Sub-condition id to its condition (as in data.json). */
    final Map<Integer, JsonArray> subToCondition = new HashMap<Integer, JsonArray>();
    final Map<Long, Edible> edibles = new LinkedHashMap<Long, Edible>();
    final List<Edible> recipes = new ArrayList<Edible>();
    final List<Edible> groceries = new ArrayList<Edible>();
    final List<Place> restaurants = new ArrayList<Place>();
    final List<Place> markets = new ArrayList<Place>();
    final List<JsonObject> news = new ArrayList<JsonObject>();
    final List<JsonObject> events = new ArrayList<JsonObject>();
    final List<JsonObject> resources = new ArrayList<JsonObject>();
    final JsonArray hrTags = new JsonArray();

    /** A recipe's, grocery's or dish's edible. */
    static class Edible {
        long id;
        int recipeId, seed;
        String name, brand, type, description, serving, picture, attrs = "", instructions;
        int servingsPer;
        double score;
        JsonArray ingredients, tags;
        String author, prepTime, cookTime;
    }

    /** A restaurant or farmers market. */
    static class Place {
        long id;
        String name, street, zip, city, state, phone, cuisine;
        double lat, lng;
        List<Edible> dishes = new ArrayList<Edible>();
        JsonArray tags = new JsonArray();
        JsonArray market;
    }

    Catalog() {
        Reader r = new InputStreamReader(Catalog.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8);
        data = JsonParser.parseReader(r).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("zips").entrySet()) {
            zips.put(e.getKey(), e.getValue().getAsJsonArray());
        }
        for (JsonElement e : data.getAsJsonArray("nutrients")) {
            nutrients.add(e.getAsJsonArray());
        }
        buildConditions();
        buildFood();
        buildPlaces();
        buildContent();
    }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            put(j, (String) kv[i], kv[i + 1]);
        }
        return j;
    }

    static void put(JsonObject j, String k, Object v) {
        if (v == null) return;
        if (v instanceof JsonElement) j.add(k, (JsonElement) v);
        else if (v instanceof Number) j.addProperty(k, (Number) v);
        else if (v instanceof Boolean) j.addProperty(k, (Boolean) v);
        else j.addProperty(k, v.toString());
    }

    static String s(JsonArray a, int i) {
        return a.get(i).isJsonNull() ? null : a.get(i).getAsString();
    }

    JsonArray list(String key) {
        return data.getAsJsonArray(key);
    }

    private void buildConditions() {
        for (JsonElement e : list("conditions")) {
            JsonArray c = e.getAsJsonArray();
            JsonArray subs = new JsonArray();
            int order = 1;
            for (JsonElement se : c.get(5).getAsJsonArray()) {
                JsonArray sc = se.getAsJsonArray();
                subToCondition.put(sc.get(0).getAsInt(), c);
                subs.add(o("id", sc.get(0).getAsInt(), "name", s(sc, 1), "sort_order", order++, "preChecked", false));
            }
            conditions.add(o("id", c.get(0).getAsInt(), "name", s(c, 1), "sort_order", c.get(2).getAsInt(),
                    "allow_multiple_sub_conditions", c.get(3).getAsBoolean(), "has_guidelines", c.get(4).getAsBoolean(),
                    "sub_conditions", subs));
        }
    }

    private Edible add(Edible e) {
        edibles.put(e.id, e);
        return e;
    }

    private void buildFood() {
        JsonArray ingr = list("ingredients");
        JsonArray authors = list("authors");
        JsonArray rs = list("recipes");
        for (int i = 0; i < rs.size(); i++) {
            JsonArray r = rs.get(i).getAsJsonArray();
            Edible e = new Edible();
            e.recipeId = i + 1;
            e.id = 1000 + i + 1;
            e.seed = i + 1;
            e.name = s(r, 0);
            e.attrs = s(r, 1);
            e.type = "RecipeDish";
            e.score = BANDS[i % BANDS.length];
            e.servingsPer = 2 + i % 5;
            e.serving = "1 cup";
            e.picture = "/images/recipe-" + e.recipeId + ".png";
            e.description = "A lighter take on " + e.name.toLowerCase(Locale.US) + ", cooked with less salt and fat.";
            e.author = authors.get(i % authors.size()).getAsString();
            e.prepTime = String.valueOf(10 + (i * 5) % 25);
            e.cookTime = i % 5 == 4 ? null : String.valueOf(15 + (i * 7) % 45);
            e.ingredients = new JsonArray();
            StringBuilder steps = new StringBuilder();
            int n = 4 + i % 3;
            for (int k = 0; k < n; k++) {
                JsonArray g = ingr.get((i * 3 + k * 7) % ingr.size()).getAsJsonArray();
                e.ingredients.add(o("name", s(g, 0), "measurement_weight", s(g, 1), "measurement_unit", s(g, 2)));
                steps.append(k + 1).append(". ").append(k == 0 ? "Prepare the " : "Add the ")
                        .append(s(g, 0).toLowerCase(Locale.US)).append(".\n");
            }
            steps.append(n + 1).append(". Cook until done and serve warm.");
            e.instructions = steps.toString();
            recipes.add(add(e));
        }
        JsonArray gs = list("groceries");
        for (int i = 0; i < gs.size(); i++) {
            JsonArray g = gs.get(i).getAsJsonArray();
            Edible e = new Edible();
            e.id = 2000 + i + 1;
            e.seed = 100 + i;
            e.name = s(g, 0);
            e.brand = s(g, 1);
            e.type = "PreparedDish";
            e.score = BANDS[(i + 2) % BANDS.length];
            e.servingsPer = 4 + i % 8;
            e.serving = "1 serving (" + (30 + i * 5) + " g)";
            e.description = e.name + " by " + e.brand + ".";
            e.attrs = i % 3 == 0 ? "vg" : (i % 3 == 1 ? "v" : "");
            groceries.add(add(e));
        }
    }

    private void buildPlaces() {
        JsonArray names = list("restaurants"), streets = list("streets"), brStreets = list("br_streets");
        JsonArray cuisines = list("cuisines"), dishNames = list("dishes"), tagRows = list("tags");
        String[] homeZips = {"70112", "70115", "70130", "70801"};
        long dishId = 3001;
        for (int i = 0; i < names.size(); i++) {
            Place p = new Place();
            p.id = i + 1;
            p.name = names.get(i).getAsString();
            p.zip = homeZips[Math.min(i / 8, 3)];
            JsonArray z = zips.get(p.zip);
            p.lat = round6(z.get(0).getAsDouble() + ((i * 37) % 17 - 8) * 0.0015);
            p.lng = round6(z.get(1).getAsDouble() + ((i * 53) % 19 - 9) * 0.0015);
            p.city = s(z, 2);
            p.state = s(z, 3);
            boolean br = p.zip.startsWith("708");
            JsonArray st = br ? brStreets : streets;
            p.street = (100 + (i * 211) % 3800) + " " + st.get(i % st.size()).getAsString();
            p.phone = i % 5 == 4 ? null : (br ? "(225) 555-" : "(504) 555-") + (1000 + i * 17);
            p.cuisine = cuisines.get(i % cuisines.size()).getAsString();
            int n = 3 + i % 3;
            for (int k = 0; k < n; k++) {
                Edible d = new Edible();
                d.id = dishId++;
                d.seed = 200 + (int) d.id % 97;
                d.name = dishNames.get((i * 3 + k) % dishNames.size()).getAsString();
                d.type = "RestaurantDish";
                d.score = BANDS[(i + k) % BANDS.length];
                d.servingsPer = 1;
                d.serving = k == 2 ? "" : "1 plate";
                d.description = d.name + " from " + p.name + ".";
                d.picture = k % 2 == 0 ? "/images/dish-" + d.id + ".png" : "/images/placeholder.png";
                d.attrs = k % 2 == 0 ? "g" : "";
                d.tags = new JsonArray();
                int kind = (i + k) % 4;
                if (kind == 1 || kind == 3) d.tags.add(tag(tagRows.get(0).getAsJsonArray()));
                if (kind == 2) d.tags.add(tag(tagRows.get(1).getAsJsonArray()));
                if (kind == 3) d.tags.add(tag(tagRows.get(2).getAsJsonArray()));
                for (JsonElement t : d.tags) {
                    if (!p.tags.contains(t)) p.tags.add(t);
                }
                p.dishes.add(add(d));
            }
            restaurants.add(p);
        }
        JsonArray ms = list("markets");
        for (int i = 0; i < ms.size(); i++) {
            JsonArray m = ms.get(i).getAsJsonArray();
            Place p = new Place();
            p.id = i + 1;
            p.market = m;
            p.name = s(m, 0);
            p.zip = s(m, 1);
            p.street = s(m, 2);
            JsonArray z = zips.get(p.zip);
            p.lat = round6(z.get(0).getAsDouble() + ((i * 29) % 13 - 6) * 0.002);
            p.lng = round6(z.get(1).getAsDouble() + ((i * 41) % 11 - 5) * 0.002);
            p.city = s(z, 2);
            p.state = s(z, 3);
            markets.add(p);
        }
    }

    private JsonObject tag(JsonArray t) {
        return o("name", s(t, 0), "tagger", s(t, 1), "logo_url", "/images/tag-" + s(t, 2) + ".png");
    }

    private void buildContent() {
        JsonArray ns = list("news");
        for (int i = 0; i < 26; i++) {
            JsonArray n = ns.get(i % ns.size()).getAsJsonArray();
            String title = s(n, 0) + (i < ns.size() ? "" : ", Update " + (i / ns.size()));
            news.add(o("id", i + 1, "user_id", 0, "title", title, "author", s(n, 1), "description", s(n, 2),
                    "link", "http://news.example/hometown/" + (i + 1),
                    "published_at", java.time.LocalDate.of(2026, 12, 15).minusDays(2L * i).toString()));
        }
        JsonArray es = list("events");
        for (int i = 0; i < es.size(); i++) {
            JsonArray e = es.get(i).getAsJsonArray();
            JsonArray z = zips.get(s(e, 4));
            JsonObject address = o("location_name", s(e, 2), "street1", s(e, 3), "street2", "", "city", s(z, 2),
                    "state", s(z, 3), "zipcode", s(e, 4));
            if (e.get(7).getAsBoolean()) {
                put(address, "latitude", String.valueOf(round6(z.get(0).getAsDouble() + 0.003 * (i % 3))));
                put(address, "longitude", String.valueOf(round6(z.get(1).getAsDouble() - 0.002 * (i % 4))));
            }
            events.add(o("id", i + 1, "user_id", 0, "title", s(e, 0), "owner", s(e, 1),
                    "description", s(e, 0) + " hosted by " + s(e, 1) + " at " + s(e, 2) + ". Free and open to everyone.",
                    "start_dt", s(e, 5), "end_dt", s(e, 6), "url", "http://events.example/hometown/" + (i + 1),
                    "picture", o("medium", "/images/event-" + (i + 1) + ".png"), "address", address));
        }
        Map<Integer, JsonObject> tagById = new HashMap<Integer, JsonObject>();
        for (JsonElement t : list("hr_tags")) {
            JsonArray a = t.getAsJsonArray();
            JsonObject tag = o("id", a.get(0).getAsInt(), "tag", s(a, 1), "custom", false);
            tagById.put(a.get(0).getAsInt(), tag);
            hrTags.add(tag);
        }
        int id = 1;
        for (JsonElement re : list("hr")) {
            JsonArray r = re.getAsJsonArray();
            int copies = r.get(6).getAsInt();
            for (int c = 1; c <= copies; c++) {
                String type = s(r, 0);
                JsonArray tags = new JsonArray();
                for (JsonElement t : r.get(1).getAsJsonArray()) tags.add(tagById.get(t.getAsInt()));
                boolean tip = type.equals("EducationTip");
                String url = s(r, 5);
                resources.add(o("id", id++, "hometown_id", 1, "type", type, "title", String.format(Locale.US, s(r, 2), c),
                        tip ? "tip_provider" : "owner", s(r, 3), tip ? "details" : "description", s(r, 4),
                        "contact_email", "info@resources.example", "contact_phone", "(504) 555-0199",
                        "url", url.isEmpty() ? null : url, "tags", tags));
            }
        }
    }

    /** Per-meal goals of a user: nutrient id to {kind ("max"/"min"), amount}. */
    static class Goal {
        String kind;
        double meal, day;
    }

    JsonArray nutrient(int id) {
        for (JsonArray n : nutrients) {
            if (n.get(0).getAsInt() == id) return n;
        }
        return null;
    }

    static JsonObject nutrientJson(JsonArray n) {
        return o("nutrient_id", n.get(0).getAsInt(), "name", s(n, 1), "common_name", s(n, 2),
                "measurement_unit", s(n, 3), "sort_order", n.get(4).getAsInt(), "usda_sort_order", n.get(5).getAsInt());
    }

    static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.US, "%.1f", d);
    }

    /**
     * The generated nutrient amounts of an edible, in the order of data.json's nutrients; null
     * means the amount is unknown (every fourth edible lacks phosphorus).
     */
    static Double[] values(int s) {
        return new Double[]{120.0 + (s * 97) % 700, 3.0 + (s * 13) % 35, 2.0 + (s * 7) % 30, 1.0 + (s * 3) % 10,
                10.0 + (s * 11) % 80, (double) ((s * 5) % 12), (double) ((s * 9) % 30), 80.0 + (s * 173) % 1300,
                100.0 + (s * 211) % 900, s % 4 == 0 ? null : 50.0 + (s * 59) % 400, (double) ((s * 29) % 150)};
    }

    JsonObject summary(Edible e, String base) {
        JsonObject j = o("id", e.id, "user_id", 0, "name", e.name, "common_name", e.name, "brand_name", e.brand,
                "description", e.description, "type", e.type, "score", e.score, "servings_per", e.servingsPer,
                "serving_size_description", e.serving, "gram_weight", String.valueOf(100 + e.seed % 200));
        if (e.picture != null) {
            put(j, "picture_original", base + e.picture);
            put(j, "picture_medium", base + e.picture);
            put(j, "picture_thumbnail", base + e.picture);
        }
        return j;
    }

    JsonObject recipe(Edible e, String base) {
        return o("id", e.recipeId, "user_id", 0, "edible", summary(e, base), "author", e.author,
                "brief_description", e.description, "prep_time", e.prepTime, "prep_time_units", "minutes",
                "cook_time", e.cookTime, "cook_time_units", e.cookTime == null ? null : "minutes",
                "instructions", e.instructions, "adapted", e.recipeId % 2 == 0, "original_recipe", e.recipeId % 2 == 1,
                "source", "FoodCare Test Kitchen", "updated_at", "2026-11-0" + (1 + e.recipeId % 9) + "T12:00:00Z");
    }

    /**
     * An edible with its nutrition facts scored against the user's per-meal goals (or a
     * nutrient's default goal), and its attribute guidelines (vegetarian, vegan, gluten free).
     */
    JsonObject detail(Edible e, Map<Integer, Goal> goals, List<String> attributes, String base) {
        JsonObject j = summary(e, base);
        if (e.ingredients != null) j.add("ingredients", e.ingredients);
        JsonArray facts = new JsonArray();
        Double[] v = values(e.seed);
        for (int i = 0; i < nutrients.size(); i++) {
            JsonArray n = nutrients.get(i);
            String unit = s(n, 3);
            JsonObject f = o("nutrient", nutrientJson(n));
            Goal g = goals.get(n.get(0).getAsInt());
            if (g == null && !n.get(6).isJsonNull()) {
                g = new Goal();
                g.kind = s(n, 6);
                g.meal = n.get(7).getAsDouble();
            }
            if (v[i] == null) {
                f.add("nutritional_value", JsonNull.INSTANCE);
            } else {
                put(f, "nutritional_value", v[i]);
                put(f, "nutritional_value_rounded", Math.round(v[i]) + " " + unit);
            }
            if (g != null) {
                boolean max = g.kind.equals("max");
                put(f, "recommended_value", (max ? "< " : "> ") + num(g.meal) + " " + unit);
                if (v[i] == null) {
                    f.add("score", JsonNull.INSTANCE);
                } else {
                    double ok = max ? g.meal / v[i] : v[i] / g.meal;
                    put(f, "score", Math.min(1.0, Math.round(ok * 100) / 100.0));
                    double diff = v[i] - g.meal;
                    put(f, "nutritional_difference", (diff >= 0 ? "+" : "-") + num(Math.abs(diff)) + " " + unit);
                }
            }
            facts.add(f);
        }
        j.add("nutritional_facts", facts);
        JsonArray gl = new JsonArray();
        for (String a : attributes) {
            int flag = java.util.Arrays.asList(FLAG_NAMES).indexOf(a);
            if (flag < 0) continue;
            boolean has = e.attrs.indexOf("vng".charAt(flag)) >= 0;
            gl.add(o("type", "AttributeGuideline", "attribute_name", a, "score", has ? 1.0 : 0.0));
        }
        j.add("guidelines", gl);
        return j;
    }

    JsonObject place(Place p, double distance, boolean withDishes, String base) {
        JsonObject address = o("id", p.id, "address_type", p.market == null ? "Restaurant" : "Market",
                "street1", p.street, "city", p.city, "state", p.state, "country", "US", "zipcode", p.zip,
                "latitude", p.lat, "longitude", p.lng, "distance", Math.round(distance * 100) / 100.0);
        if (p.market != null) {
            JsonArray m = p.market;
            JsonObject j = o("name", p.name, "type", "FarmersMarket", "street1", p.street, "address", address,
                    "schedule_text", s(m, 3), "url", blank(s(m, 6)), "facebook_url", blank(s(m, 7)),
                    "twitter_url", blank(s(m, 8)), "accept_cc", p.id % 2 == 0);
            for (String f : (s(m, 4) + " " + s(m, 5)).trim().split(" +")) {
                if (!f.isEmpty()) put(j, f, true);
            }
            return j;
        }
        JsonArray phones = new JsonArray();
        if (p.phone != null) phones.add(o("id", p.id, "number", p.phone, "phone_type", "Main"));
        JsonObject j = o("id", p.id, "name", p.name, "menu_id", 500 + p.id, "address", address,
                "cuisine_types", arr(o("id", 1 + p.id % 6, "name", p.cuisine)), "phones", phones,
                "tags", absolute(p.tags, base));
        int matched = 0;
        JsonArray dishes = new JsonArray();
        for (Edible d : p.dishes) {
            if (d.score >= 0.75) matched++;
            dishes.add(o("id", d.id, "name", d.name, "res_name", p.name, "description", d.description,
                    "score", d.score, "serving_size_description", d.serving, "servings_per", d.servingsPer,
                    "type", d.type, "tags", absolute(d.tags, base)));
        }
        put(j, "matched_dishes", matched);
        if (withDishes) j.add("dishes", dishes);
        return j;
    }

    static double round6(double d) {
        return Math.round(d * 1e6) / 1e6;
    }

    static String blank(String v) {
        return v == null || v.isEmpty() ? null : v;
    }

    static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement i : items) a.add(i);
        return a;
    }

    /** A copy of the tags with absolute logo URLs. */
    static JsonArray absolute(JsonArray tags, String base) {
        JsonArray a = new JsonArray();
        for (JsonElement t : tags) {
            JsonObject c = t.getAsJsonObject().deepCopy();
            c.addProperty("logo_url", base + c.get("logo_url").getAsString());
            a.add(c);
        }
        return a;
    }

    /** Same, for an event's picture. */
    static JsonObject withPicture(JsonObject event, String base) {
        JsonObject c = event.deepCopy();
        JsonObject pic = c.getAsJsonObject("picture");
        pic.addProperty("medium", base + pic.get("medium").getAsString());
        return c;
    }

    /** Zip code table row {lat, lng, city, state} for the first five digits of a zip, or null. */
    JsonArray zip(String zip) {
        if (zip == null) return null;
        String z = zip.trim();
        return z.length() >= 5 ? zips.get(z.substring(0, 5)) : null;
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

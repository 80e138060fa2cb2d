package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Catalogue of the stand-in server (see StubServer), read from data.json beside this class. The
 * repetitive rows (recipes, groceries, dishes, restaurants, nutrient amounts) are generated here
 * from its short lists. Image URLs point at the server's /images/ path.
 */
class Catalog {

    static final String FLAGS = "vng";
    static final List<String> FLAG_NAMES = java.util.Arrays.asList("vegetarian", "vegan", "gluten_free");

    final JsonObject data;
    final String base;
    final Map<String, JsonArray> zips = new HashMap<String, JsonArray>();
    final JsonArray conditions = new JsonArray(), hrTags = new JsonArray();
    /** Sub-condition id to its condition row in data.json. */
    final Map<Integer, JsonArray> subToCondition = new HashMap<Integer, JsonArray>();
    final Map<Long, Edible> edibles = new HashMap<Long, Edible>();
    final List<Edible> recipes = new ArrayList<Edible>(), groceries = new ArrayList<Edible>();
    final List<Place> restaurants = new ArrayList<Place>(), markets = new ArrayList<Place>();
    final List<JsonObject> news = new ArrayList<JsonObject>(), events = new ArrayList<JsonObject>();
    final List<JsonObject> resources = new ArrayList<JsonObject>();

    /** A recipe's, grocery's or restaurant dish's edible: its list JSON and what its detail needs. */
    static class Edible {
        long id;
        int recipeId, seed;
        String name, attrs, instructions;
        JsonObject summary, recipe;
        JsonArray ingredients;
    }

    /** A restaurant or farmers market: its JSON without distance, and a restaurant's dishes. */
    static class Place {
        String name;
        double lat, lng;
        JsonObject json;
        JsonArray dishes = new JsonArray();
    }

    /** What a user's guidelines ask of an edible: per-meal goals by nutrient id, and attributes. */
    static class Needs {
        final Map<Integer, Goal> goals = new HashMap<Integer, Goal>();
        final List<String> attributes = new ArrayList<String>();
    }

    /** A per-meal goal: kind "max" or "min", and the amount. */
    static class Goal {
        final String kind;
        final double meal;

        Goal(String kind, double meal) {
            this.kind = kind;
            this.meal = meal;
        }
    }

    Catalog(String base) {
        this.base = base;
        data = JsonParser.parseReader(new InputStreamReader(Catalog.class.getResourceAsStream("data.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("zips").entrySet()) {
            zips.put(e.getKey(), e.getValue().getAsJsonArray());
        }
        for (JsonElement e : list("conditions")) {
            JsonArray c = e.getAsJsonArray(), subs = new JsonArray();
            for (JsonElement se : c.get(5).getAsJsonArray()) {
                JsonArray sc = se.getAsJsonArray();
                subToCondition.put(sc.get(0).getAsInt(), c);
                subs.add(o("id", sc.get(0).getAsInt(), "name", s(sc, 1), "sort_order", subs.size() + 1, "preChecked", false));
            }
            conditions.add(o("id", c.get(0).getAsInt(), "name", s(c, 1), "sort_order", c.get(2).getAsInt(),
                    "allow_multiple_sub_conditions", c.get(3).getAsBoolean(), "has_guidelines", c.get(4).getAsBoolean(),
                    "sub_conditions", subs));
        }
        buildFood();
        buildPlaces();
        buildContent();
    }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) j.add(k, (JsonElement) v);
            else if (v instanceof Number) j.addProperty(k, (Number) v);
            else if (v instanceof Boolean) j.addProperty(k, (Boolean) v);
            else if (v != null) j.addProperty(k, v.toString());
        }
        return j;
    }

    static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement i : items) a.add(i);
        return a;
    }

    static String s(JsonArray a, int i) {
        return a.get(i).isJsonNull() ? null : a.get(i).getAsString();
    }

    JsonArray list(String key) {
        return data.getAsJsonArray(key);
    }

    static double round6(double d) {
        return Math.round(d * 1e6) / 1e6;
    }

    static String blank(String v) {
        return v == null || v.isEmpty() ? null : v;
    }

    private Edible edible(long id, int seed, String name, String type, int servingsPer, String serving,
                          String brand, String description, String picture, String attrs) {
        Edible e = new Edible();
        e.id = id;
        e.seed = seed;
        e.name = name;
        e.attrs = attrs;
        String pic = picture == null ? null : base + picture;
        e.summary = o("id", id, "user_id", 0, "name", name, "common_name", name, "brand_name", brand,
                "description", description, "type", type, "servings_per", servingsPer,
                "serving_size_description", serving, "gram_weight", String.valueOf(100 + seed % 200),
                "picture_original", pic, "picture_medium", pic, "picture_thumbnail", pic);
        edibles.put(id, e);
        return e;
    }

    private void buildFood() {
        JsonArray ingr = list("ingredients"), authors = list("authors"), rs = list("recipes"), gs = list("groceries");
        for (int i = 0; i < rs.size(); i++) {
            JsonArray r = rs.get(i).getAsJsonArray();
            String name = s(r, 0), brief = "A lighter take on " + name.toLowerCase(Locale.US) + ", with less salt and fat.";
            Edible e = edible(1001 + i, i + 1, name, "RecipeDish", 2 + i % 5, "1 cup", null,
                    brief, "/images/recipe-" + (i + 1) + ".png", s(r, 1));
            e.recipeId = i + 1;
            e.ingredients = new JsonArray();
            StringBuilder steps = new StringBuilder();
            int n = 4 + i % 3;
            for (int k = 0; k < n; k++) {
                JsonArray g = ingr.get((i * 3 + k * 7) % ingr.size()).getAsJsonArray();
                e.ingredients.add(o("name", s(g, 0), "measurement_weight", s(g, 1), "measurement_unit", s(g, 2)));
                steps.append(k + 1).append(k == 0 ? ". Prepare the " : ". Add the ").append(s(g, 0).toLowerCase(Locale.US)).append(".\n");
            }
            e.instructions = steps.append(n + 1).append(". Cook until done and serve warm.").toString();
            String cook = i % 5 == 4 ? null : String.valueOf(15 + (i * 7) % 45);
            e.recipe = o("id", i + 1, "user_id", 0, "edible", e.summary, "author", authors.get(i % authors.size()).getAsString(),
                    "brief_description", brief, "prep_time", String.valueOf(10 + (i * 5) % 25), "prep_time_units", "minutes",
                    "cook_time", cook, "cook_time_units", cook == null ? null : "minutes", "instructions", e.instructions,
                    "adapted", i % 2 == 1, "original_recipe", i % 2 == 0, "source", "FoodCare Test Kitchen",
                    "updated_at", "2026-11-0" + (1 + i % 9) + "T12:00:00Z");
            recipes.add(e);
        }
        for (int i = 0; i < gs.size(); i++) {
            JsonArray g = gs.get(i).getAsJsonArray();
            groceries.add(edible(2001 + i, 100 + i, s(g, 0), "PreparedDish", 4 + i % 8,
                    "1 serving (" + (30 + i * 5) + " g)", s(g, 1), s(g, 0) + " by " + s(g, 1) + ".", null,
                    i % 3 == 0 ? "vg" : i % 3 == 1 ? "v" : ""));
        }
    }

    private void buildPlaces() {
        JsonArray names = list("restaurants"), cuisines = list("cuisines"), dishNames = list("dishes"), tagRows = list("tags");
        String[] homeZips = {"70112", "70115", "70130", "70801"};
        long dishId = 3001;
        for (int i = 0; i < names.size(); i++) {
            String zip = homeZips[Math.min(i / 8, 3)];
            boolean br = zip.startsWith("708");
            JsonArray streets = list(br ? "br_streets" : "streets");
            Place p = place(i, names.get(i).getAsString(), zip, (100 + (i * 211) % 3800) + " " + streets.get(i % streets.size()).getAsString(),
                    ((i * 37) % 17 - 8) * 0.0015, ((i * 53) % 19 - 9) * 0.0015, "Restaurant");
            JsonArray tags = new JsonArray(), phones = new JsonArray();
            if (i % 5 != 4) phones.add(o("id", i + 1, "number", (br ? "(225) 555-" : "(504) 555-") + (1000 + i * 17), "phone_type", "Main"));
            for (int k = 0; k < 3 + i % 3; k++) {
                String name = dishNames.get((i * 3 + k) % dishNames.size()).getAsString();
                Edible d = edible(dishId++, 200 + (int) (dishId % 97), name, "RestaurantDish", 1, k == 2 ? "" : "1 plate",
                        null, name + " from " + p.name + ".", k % 2 == 0 ? "/images/dish-" + (dishId - 1) + ".png"
                                : "/images/placeholder.png", k % 2 == 0 ? "g" : "");
                JsonArray dishTags = new JsonArray();
                int kind = (i + k) % 4;
                for (int t = 0; t < 3; t++) {
                    if ((t == 0 && kind % 2 == 1) || (t == 1 && kind == 2) || (t == 2 && kind == 3)) {
                        JsonArray row = tagRows.get(t).getAsJsonArray();
                        JsonObject tag = o("name", s(row, 0), "tagger", s(row, 1), "logo_url", base + "/images/tag-" + s(row, 2) + ".png");
                        dishTags.add(tag);
                        if (!tags.contains(tag)) tags.add(tag);
                    }
                }
                p.dishes.add(o("id", d.id, "name", name, "res_name", p.name, "description", d.summary.get("description"),
                        "serving_size_description", d.summary.get("serving_size_description"),
                        "servings_per", 1, "type", "RestaurantDish", "tags", dishTags));
            }
            p.json = o("id", i + 1, "name", p.name, "menu_id", 501 + i, "address", p.json.get("address"),
                    "cuisine_types", arr(o("id", 1 + i % 6, "name", cuisines.get(i % cuisines.size()).getAsString())),
                    "phones", phones, "tags", tags);
            restaurants.add(p);
        }
        JsonArray ms = list("markets");
        for (int i = 0; i < ms.size(); i++) {
            JsonArray m = ms.get(i).getAsJsonArray();
            Place p = place(i, s(m, 0), s(m, 1), s(m, 2), ((i * 29) % 13 - 6) * 0.002, ((i * 41) % 11 - 5) * 0.002, "Market");
            p.json = o("name", p.name, "type", "FarmersMarket", "street1", s(m, 2), "address", p.json.get("address"),
                    "schedule_text", s(m, 3), "url", blank(s(m, 6)), "facebook_url", blank(s(m, 7)),
                    "twitter_url", blank(s(m, 8)), "accept_cc", i % 2 == 1);
            for (String f : (s(m, 4) + " " + s(m, 5)).trim().split(" +")) {
                if (!f.isEmpty()) p.json.addProperty(f, true);
            }
            markets.add(p);
        }
    }

    private Place place(int i, String name, String zip, String street, double dLat, double dLng, String type) {
        JsonArray z = zips.get(zip);
        Place p = new Place();
        p.name = name;
        p.lat = round6(z.get(0).getAsDouble() + dLat);
        p.lng = round6(z.get(1).getAsDouble() + dLng);
        p.json = o("address", o("id", i + 1, "address_type", type, "street1", street, "city", s(z, 2), "state", s(z, 3),
                "country", "US", "zipcode", zip, "latitude", p.lat, "longitude", p.lng));
        return p;
    }

    private void buildContent() {
        JsonArray ns = list("news"), es = list("events");
        for (int i = 0; i < 26; i++) {
            JsonArray n = ns.get(i % ns.size()).getAsJsonArray();
            news.add(o("id", i + 1, "user_id", 0, "title", s(n, 0) + (i < ns.size() ? "" : ", Update " + (i / ns.size())),
                    "author", s(n, 1), "description", s(n, 2), "link", "http://news.example/hometown/" + (i + 1),
                    "published_at", java.time.LocalDate.of(2026, 12, 15).minusDays(2L * i).toString()));
        }
        for (int i = 0; i < es.size(); i++) {
            JsonArray e = es.get(i).getAsJsonArray(), z = zips.get(s(e, 4));
            JsonObject address = o("location_name", s(e, 2), "street1", s(e, 3), "street2", "", "city", s(z, 2),
                    "state", s(z, 3), "zipcode", s(e, 4));
            if (e.get(7).getAsBoolean()) {
                address.addProperty("latitude", String.valueOf(round6(z.get(0).getAsDouble() + 0.003 * (i % 3))));
                address.addProperty("longitude", String.valueOf(round6(z.get(1).getAsDouble() - 0.002 * (i % 4))));
            }
            events.add(o("id", i + 1, "user_id", 0, "title", s(e, 0), "owner", s(e, 1),
                    "description", s(e, 0) + " hosted by " + s(e, 1) + " at " + s(e, 2) + ". Free and open to everyone.",
                    "start_dt", s(e, 5), "end_dt", s(e, 6), "url", "http://events.example/hometown/" + (i + 1),
                    "picture", o("medium", base + "/images/event-" + (i + 1) + ".png"), "address", address));
        }
        Map<Integer, JsonObject> tagById = new HashMap<Integer, JsonObject>();
        for (JsonElement t : list("hr_tags")) {
            JsonObject tag = o("id", t.getAsJsonArray().get(0).getAsInt(), "tag", s(t.getAsJsonArray(), 1), "custom", false);
            tagById.put(tag.get("id").getAsInt(), tag);
            hrTags.add(tag);
        }
        for (JsonElement re : list("hr")) {
            JsonArray r = re.getAsJsonArray(), tags = new JsonArray();
            for (JsonElement t : r.get(1).getAsJsonArray()) tags.add(tagById.get(t.getAsInt()));
            boolean tip = s(r, 0).equals("EducationTip");
            for (int c = 1; c <= r.get(6).getAsInt(); c++) {
                resources.add(o("id", resources.size() + 1, "hometown_id", 1, "type", s(r, 0),
                        "title", String.format(Locale.US, s(r, 2), c), tip ? "tip_provider" : "owner", s(r, 3),
                        tip ? "details" : "description", s(r, 4), "contact_email", "info@resources.example",
                        "contact_phone", "(504) 555-0199", "url", blank(s(r, 5)), "tags", tags));
            }
        }
    }

    JsonArray nutrient(int id) {
        for (JsonElement n : list("nutrients")) {
            if (n.getAsJsonArray().get(0).getAsInt() == id) return n.getAsJsonArray();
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

    /** Generated nutrient amounts, in the order of data.json's nutrients; every fourth lacks phosphorus. */
    static Double[] values(int s) {
        return new Double[]{120.0 + (s * 97) % 700, 3.0 + (s * 13) % 35, 2.0 + (s * 7) % 30, 1.0 + (s * 3) % 10,
                10.0 + (s * 11) % 80, (double) ((s * 5) % 12), (double) ((s * 9) % 30), 80.0 + (s * 173) % 1300,
                100.0 + (s * 211) % 900, s % 4 == 0 ? null : 50.0 + (s * 59) % 400, (double) ((s * 29) % 150)};
    }

    /**
     * An edible with its nutrition facts scored against the user's per-meal goals (else a nutrient's
     * default goal; some have none) and its attribute guidelines (vegetarian, vegan, gluten free).
     * A fact with a goal but no amount has "score": null. The edible's score is the lowest of the
     * fact and guideline scores, a null one counting as missing (-1), as the app shows it.
     */
    JsonObject detail(Edible e, Needs needs) {
        JsonObject j = e.summary.deepCopy();
        if (e.ingredients != null) j.add("ingredients", e.ingredients);
        JsonArray facts = new JsonArray(), gl = new JsonArray(), ns = list("nutrients");
        Double[] v = values(e.seed);
        for (int i = 0; i < ns.size(); i++) {
            JsonArray n = ns.get(i).getAsJsonArray();
            String unit = " " + s(n, 3);
            JsonObject f = o("nutrient", nutrientJson(n), "nutritional_value", v[i] == null ? JsonNull.INSTANCE : v[i],
                    "nutritional_value_rounded", v[i] == null ? null : Math.round(v[i]) + unit);
            Goal g = needs.goals.get(n.get(0).getAsInt());
            g = g == null && !n.get(6).isJsonNull() ? new Goal(s(n, 6), n.get(7).getAsDouble()) : g;
            if (g != null) {
                boolean max = g.kind.equals("max");
                f.addProperty("recommended_value", (max ? "< " : "> ") + num(g.meal) + unit);
                if (v[i] == null) {
                    f.add("score", JsonNull.INSTANCE);
                } else {
                    double diff = v[i] - g.meal, ok = max ? g.meal / v[i] : v[i] / g.meal;
                    f.addProperty("score", Math.min(1.0, Math.round(ok * 100) / 100.0));
                    f.addProperty("nutritional_difference", (diff >= 0 ? "+" : "-") + num(Math.abs(diff)) + unit);
                }
            }
            facts.add(f);
        }
        j.add("nutritional_facts", facts);
        for (String a : needs.attributes) {
            if (FLAG_NAMES.contains(a)) {
                boolean has = e.attrs.indexOf(FLAGS.charAt(FLAG_NAMES.indexOf(a))) >= 0;
                gl.add(o("type", "AttributeGuideline", "attribute_name", a, "score", has ? 1.0 : 0.0));
            }
        }
        j.add("guidelines", gl);
        double score = 1.0;
        for (JsonElement f : facts) score = Math.min(score, score(f));
        for (JsonElement f : gl) score = Math.min(score, score(f));
        j.addProperty("score", score);
        return j;
    }

    static double score(JsonElement fact) {
        JsonElement s = fact.getAsJsonObject().get("score");
        return s == null ? 1.0 : s.isJsonNull() ? -1.0 : s.getAsDouble();
    }

    /** An edible's list JSON with its score for the needs. */
    JsonObject summary(Edible e, Needs needs) {
        JsonObject j = e.summary.deepCopy();
        j.add("score", detail(e, needs).get("score"));
        return j;
    }

    /** A recipe's list JSON with its edible's score for the needs. */
    JsonObject recipe(Edible e, Needs needs) {
        JsonObject j = e.recipe.deepCopy();
        j.add("edible", summary(e, needs));
        return j;
    }

    /**
     * A place's JSON with its distance in miles; a restaurant's also with its count of dishes that
     * score 0.75 or more for the needs, and its scored dishes when asked.
     */
    JsonObject place(Place p, double miles, boolean withDishes, Needs needs) {
        JsonObject j = p.json.deepCopy();
        j.getAsJsonObject("address").addProperty("distance", Math.round(miles * 100) / 100.0);
        if (p.dishes.size() == 0) return j;
        JsonArray dishes = new JsonArray();
        int matched = 0;
        for (JsonElement d : p.dishes) {
            JsonObject dish = d.getAsJsonObject().deepCopy();
            JsonElement score = detail(edibles.get(dish.get("id").getAsLong()), needs).get("score");
            matched += score.getAsDouble() >= 0.75 ? 1 : 0;
            dish.add("score", score);
            dishes.add(dish);
        }
        j.addProperty("matched_dishes", matched);
        if (withDishes) j.add("dishes", dishes);
        return j;
    }

    /** Zip code table row {lat, lng, city, state} for the first five digits of a zip, or null. */
    JsonArray zip(String zip) {
        return zip == null || zip.trim().length() < 5 ? null : zips.get(zip.trim().substring(0, 5));
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

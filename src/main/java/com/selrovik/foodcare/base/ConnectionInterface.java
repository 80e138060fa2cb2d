/*
 * Retrofit 1 declaration of the app's REST API: path constants, one method per request, and plain
 * classes that Gson fills from response JSON. RestService turns it into a proxy whose methods
 * block until the reply arrives, so they must be called off the main thread. Most calls
 * authenticate with an auth_token query parameter, while RestService's interceptor adds the API
 * key header. A failed call throws a RetrofitError, and ErrorResponse models the body that
 * RestService reads from it.
 */
package com.selrovik.foodcare.base;

import com.google.gson.JsonObject;
import com.selrovik.foodcare.model.AccountInfo;
import com.selrovik.foodcare.model.Condition;
import com.selrovik.foodcare.model.EventItem;
import com.selrovik.foodcare.model.Farmer;
import com.selrovik.foodcare.model.GroceryItem;
import com.selrovik.foodcare.model.NewsItem;
import com.selrovik.foodcare.model.Recipe;
import com.selrovik.foodcare.model.Restaurant;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ConnectionInterface {

    /**
     * Endpoint choices; RestService uses the production one unless the foodcare.api.endpoint
     * system property names another.
     */
    final public static String API_ENDPOINT_STAGING = "https://staging.api.example";
    final public static String API_ENDPOINT_PRODUCTION = "https://api.example";
    final public static String API_ENDPOINT_DEVELOPMENT = "http://dev.api.example:3000";
    /**
     * RestService sends this as the x-access-token header on every request.
     */
    final public static String API_KEY = "YOUR_API_KEY";

    /**
     * Paths are relative to the chosen endpoint. This one is POSTed by login with the user form
     * field, and the reply maps to LoginResponse.
     */
    final public static String API_LOGIN = "/api/v2/signin";
    /**
     * DELETEd by logOut with the token in the auth_token query parameter.
     */
    final public static String API_SIGNOUT = "/api/v2/signout";
    /**
     * POSTed by createUser; form encoding puts the user field in the request body rather than the
     * URL.
     */
    final public static String API_USER = "/api/v2/users";
    /**
     * Shared by getAccountInfo and checkAuthExpired (GET) and updateAccountInfo (PUT); the id
     * argument fills {id}.
     */
    final public static String API_USER_ACCOUNT_INFO = "/api/v2/users/{id}";
    /**
     * POSTed by resetPassword, with the email in the query string.
     */
    final public static String API_RESET_PASSWORD = "/api/v2/passwords/reset";
    /**
     * GET for the three restaurant searches: by longitude and latitude, by zip, or by zip and
     * name; each sends distance, page and per_page.
     */
    final public static String API_RESTAURANT = "/api/v2/restaurants";
    /**
     * GET by getRestaurant, whose long id fills {id}.
     */
    final public static String API_RESTAURANT_ID = "/api/v2/restaurants/{id}";
    /**
     * GET for the farmers market searches; only the longitude and latitude form sends distance,
     * and the name filter is sent as q.
     */
    final public static String API_FARMERS = "/api/v2/farmers_markets/search";
    final public static String API_FARMER_ID = "/api/v2/farmers_markets/{id}";
    /**
     * GET by getConditions, the only call here sent without a token; the reply is read straight
     * into a list of Condition.
     */
    final public static String API_ALL_CONDITIONS = "/api/v2/conditions";
    /**
     * Shared by getUserConditions (GET) and updateConditions (PUT, with sub_conditions in the
     * query).
     */
    final public static String API_USER_CONDITIONS = "/api/v2/user/conditions";
    /**
     * GET for getAllRecipes and getRecipes; both page with page and per_page, and the second adds
     * the search text as q.
     */
    final public static String API_RECIPE_QUERY = "/api/v2/recipes";
    final public static String API_RECIPE_DETAILS = "/api/v2/user/recipes/{id}";
    /**
     * GET by getEdible, with the edible id in the path.
     */
    final public static String API_RECIPE_EDIBLE = "/api/v2/recipes/edible/{id}";
    /**
     * GET for getAllGroceries and getGroceries, with the same paging and q parameters as the
     * recipe queries.
     */
    final public static String API_GROCERY_QUERY = "/api/v2/prepared_dishes";
    /**
     * GET lists the weight logs; POST creates one from the weight_log query value.
     */
    final public static String API_WEIGHT_LOG = "/api/v2/user/weight_logs";
    /**
     * DELETE and PUT target a single weight log by its long id.
     */
    final public static String API_WEIGHT_LOG_ID = "/api/v2/user/weight_logs/{id}";
    /**
     * Fetched as a raw Response, like the FAQ path below, so the caller reads the body itself.
     */
    final public static String API_ABOUT = "/api/v2/about_pages";
    final public static String API_FAQ = "/api/v2/faq_pages";
    /**
     * Paged with page and per_page, like the events path below; the replies map to NewsResponse
     * and EventResponse.
     */
    final public static String API_NEWS = "/api/v2/hometown_news";
    final public static String API_EVENT = "/api/v2/hometown_events";
    /**
     * GET lists favorites; PUT adds one and DELETE removes one, both naming the item by edible_id
     * in the query.
     */
    final public static String API_FAVORITE = "/api/v2/user/favorites";
    /**
     * GET by getGroceryEdible; the reply is returned as a raw JsonObject.
     */
    final public static String API_GROCERY_EDIBLE = "/api/v2/edibles/{id}";
    /**
     * GET by getGuideline; the reply is returned as a raw JsonObject.
     */
    final public static String API_GUIDELINES = "/api/v2/user/guidelines";
    /**
     * A full URL rather than a path, so it is not joined to the endpoint.
     */
    final public static String API_EVENT_RSS = "https://events.example/events.xml";
    /**
     * GET by getHeathResourceTag; the three health-resource list calls take a tag as an int tags
     * parameter.
     */
    final public static String API_HEALTH_RESOURCES_TAGS = "/api/v2/health_resources/tags";
    /**
     * Like the education-tips and community-champions paths below, it takes tags, page and
     * per_page along with the token.
     */
    final public static String API_PROGRAMS = "/api/v2/programs";
    final public static String API_EDUCATION_TIPS = "/api/v2/education_tips";
    final public static String API_COMMUNITY_CHAMPIONS = "/api/v2/community_champions";

    /**
     * Format string with two %f slots, filled in order by String.format; %f uses the default
     * locale's decimal separator.
     */
    final public static String MAP_ROUTE_URL = "http://maps.google.com/maps?z=12&t=m&daddr=loc:%f+%f";

    final public static String KEY_CHAIN_SERVICE = "org.kidney.FoodCare";

    // Create new user. The account, password included, goes in the form body, not the URL.
    @FormUrlEncoded
    @POST(ConnectionInterface.API_USER)
    public Response createUser(@Field("user") String user);

    /**
     * Gson maps the message key of an error body here, and RestService.parseErrorMessage returns
     * it.
     */
    public static class ErrorResponse {
        public String message;
    }

    // Login. The credentials go in the form body, not the URL.
    @FormUrlEncoded
    @POST(ConnectionInterface.API_LOGIN)
    public ConnectionInterface.LoginResponse login(@Field("user") String user);

    /**
     * The field names match the JSON keys of the sign-in reply, so renaming a field stops Gson
     * from filling it; a key missing from the reply leaves its field null.
     */
    public static class LoginResponse {
        public String auth_token;
        public String expires;
        public String id;
    }

    // Log out
    @DELETE(ConnectionInterface.API_SIGNOUT)
    public Response logOut(@Query(BaseActivity.AUTH_TOKEN) String authToken);

    /**
     * The path id and the query token are bound by their annotations, not by argument order.
     */
    @GET(ConnectionInterface.API_USER_ACCOUNT_INFO)
    public AccountInfo getAccountInfo(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Path("id") String id);

    //Used for token expiry check
    @GET(ConnectionInterface.API_USER_ACCOUNT_INFO)
    public JsonObject checkAuthExpired(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Path("id") String id);

    // Update user's account
    @PUT(ConnectionInterface.API_USER_ACCOUNT_INFO)
    public Response updateAccountInfo(@Query(BaseActivity.AUTH_TOKEN) String authToken,
                                      @Path("id") String id, @Query("user") String user);

    // Reset password
    @POST(ConnectionInterface.API_RESET_PASSWORD)
    public Response resetPassword(@Query("email") String email);

    // All health conditions
    @GET(ConnectionInterface.API_ALL_CONDITIONS)
    public ArrayList<Condition> getConditions();

    // Update user's conditions
    @PUT(ConnectionInterface.API_USER_CONDITIONS)
    public Response updateConditions(@Query(BaseActivity.AUTH_TOKEN) String authToken,
                                     @Query("sub_conditions") String conditions);

    // Get user's conditions
    @GET(ConnectionInterface.API_USER_CONDITIONS)
    public JsonObject getUserConditions(@Query(BaseActivity.AUTH_TOKEN) String authToken);

    // Get all programs
    @GET(ConnectionInterface.API_PROGRAMS)
    public JsonObject getHRProgramDetail(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("tags") int mTag, @Query("page") int page,
                                         @Query("per_page") int perPage);

    // Get all education tips
    @GET(ConnectionInterface.API_EDUCATION_TIPS)
    public JsonObject getHREducationTipsDetail(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("tags") int mTag, @Query("page") int page,
                                               @Query("per_page") int perPage);

    // Get all community champions
    @GET(ConnectionInterface.API_COMMUNITY_CHAMPIONS)
    public JsonObject getHRCommunityChampionDetail(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("tags") int mTag, @Query("page") int page,
                                                   @Query("per_page") int perPage);

    // Get all tags
    @GET(ConnectionInterface.API_HEALTH_RESOURCES_TAGS)
    public JsonObject getHeathResourceTag(@Query(BaseActivity.AUTH_TOKEN) String authToken);

    // Get all recipes + custom parameters
    @GET(ConnectionInterface.API_RECIPE_QUERY)
    public RecipeResponse getAllRecipes(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("page") int page,
                                        @Query("per_page") int perPage);

    // Get recipes by query
    @GET(ConnectionInterface.API_RECIPE_QUERY)
    public RecipeResponse getRecipes(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("page") int page,
                                     @Query("per_page") int perPage, @Query("q") String query);

    /**
     * Gson fills recipes from the recipes key; the list is null rather than empty when that key is
     * absent.
     */
    public static class RecipeResponse {
        //Get the total of recipes - usage: response.recipes.size()
        public ArrayList<Recipe> recipes;
    }

    // Get a recipe detail using edible_id
    @GET(ConnectionInterface.API_RECIPE_EDIBLE)
    public JsonObject getEdible(@Path("id") long id, @Query(BaseActivity.AUTH_TOKEN) String authToken);

    // Get all groceries + custom parameter
    @GET(ConnectionInterface.API_GROCERY_QUERY)
    public GroceryResponse getAllGroceries(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("page") int page,
                                           @Query("per_page") int perPage);

    // Get groceries by query
    @GET(ConnectionInterface.API_GROCERY_QUERY)
    public GroceryResponse getGroceries(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("page") int page,
                                        @Query("per_page") int perPage, @Query("q") String query);

    // Get grocery detail using edible Id
    @GET(ConnectionInterface.API_GROCERY_EDIBLE)
    public JsonObject getGroceryEdible(@Path("id") long id, @Query(BaseActivity.AUTH_TOKEN) String authToken);

    /**
     * Filled from the edibles key; it stays null when that key is absent.
     */
    public static class GroceryResponse {
        //Get the total of groceries - usage: response.edibles.size()
        public ArrayList<GroceryItem> edibles;
    }

    // Get all weight logs
    @GET(ConnectionInterface.API_WEIGHT_LOG)
    public JsonObject getWeightLogs(@Query(BaseActivity.AUTH_TOKEN) String authToken);

    // Create weight log
    @POST(ConnectionInterface.API_WEIGHT_LOG)
    public JsonObject createWeightLog(@Query(BaseActivity.AUTH_TOKEN) String authToken,
                                      @Query("weight_log") String weightLog);

    // Delete weight log
    @DELETE(ConnectionInterface.API_WEIGHT_LOG_ID)
    public JsonObject deleteWeightLog(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Path("id") long weightId);

    // Update weight log
    @PUT(ConnectionInterface.API_WEIGHT_LOG_ID)
    public JsonObject updateWeightLog(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Path("id") long weightId,
                                      @Query("weight_log") String weightLog);

    /**
     * Mirrors a weight-log JSON object; the boxed types let a missing value stay null instead of
     * becoming zero.
     */
    public static class WeightLog {
        public Integer id;
        public Integer height, weight;
        public Float bmi;
        public String logged_at;

        /**
         * Copies field by field. The boxed numbers and the String are immutable, so changing the
         * copy's fields leaves the original as it was; a null argument throws
         * NullPointerException.
         */
        public static WeightLog cloneWeightLog(WeightLog weightOld) {
            WeightLog weightLog = new WeightLog();
            weightLog.id = weightOld.id;
            weightLog.height = weightOld.height;
            weightLog.weight = weightOld.weight;
            weightLog.bmi = weightOld.bmi;
            weightLog.logged_at = weightOld.logged_at;
            return weightLog;
        }
    }

    // Get all Restaurants + Lat Long + Default parameter
    @GET(ConnectionInterface.API_RESTAURANT)
    public RestaurantResponse getRestaurantsLatLong(@Query(BaseActivity.AUTH_TOKEN) String authToken,
                                                    @Query("longitude") double Longitude, @Query("latitude") double Latitude, @Query("distance") int distance,
                                                    @Query("page") int page, @Query("per_page") int perpage);

    // Get all Restaurants + Zipcode
    @GET(ConnectionInterface.API_RESTAURANT)
    public RestaurantResponse getRestaurantsByZip(@Query(BaseActivity.AUTH_TOKEN) String authToken,
                                                  @Query("zip") String zip, @Query("distance") int distance,
                                                  @Query("page") int page, @Query("per_page") int perpage);

    // Get all Restaurants + Zipcode + Name
    @GET(ConnectionInterface.API_RESTAURANT)
    public RestaurantResponse getRestaurantsByZipAndName(@Query(BaseActivity.AUTH_TOKEN) String authToken,
                                                         @Query("zip") String zip, @Query("name") String name, @Query("distance") int distance,
                                                         @Query("page") int page, @Query("per_page") int perpage);

    // Get details of one Restaurant
    @GET(ConnectionInterface.API_RESTAURANT_ID)
    public Restaurant getRestaurant(@Path("id") long id, @Query(BaseActivity.AUTH_TOKEN) String authToken);

    /**
     * restaurant_count is a primitive, so it reads 0 when its key is missing, while a missing
     * restaurants list stays null.
     */
    public static class RestaurantResponse {
        //Total number of restaurants
        public int restaurant_count;
        public List<Restaurant> restaurants;
    }

    // Get all Farmers + Lat Long + Default parameter
    @GET(ConnectionInterface.API_FARMERS)
    public FarmersResponse getFarmersLatLong(@Query(BaseActivity.AUTH_TOKEN) String authToken,
                                             @Query("longitude") double Longitude, @Query("latitude") double Latitude, @Query("distance") int distance,
                                             @Query("page") int page, @Query("per_page") int perpage);

    // Get all Farmers + Zipcode
    @GET(ConnectionInterface.API_FARMERS)
    public FarmersResponse getFarmersByZip(@Query(BaseActivity.AUTH_TOKEN) String authToken,
                                           @Query("zip") String zip, @Query("page") int page, @Query("per_page") int perpage);

    // Get all Farmers + Zipcode + Name
    @GET(ConnectionInterface.API_FARMERS)
    public FarmersResponse getFarmersByZipAndName(@Query(BaseActivity.AUTH_TOKEN) String authToken,
                                                  @Query("zip") String zip, @Query("q") String name,
                                                  @Query("page") int page, @Query("per_page") int perpage);

    /**
     * Filled from the vendors key of the search reply.
     */
    public static class FarmersResponse {
        //Farmers market vendors
        public List<Farmer> vendors;
    }

    // Get about page
    @GET(ConnectionInterface.API_ABOUT)
    public Response getAbout(@Query(BaseActivity.AUTH_TOKEN) String authToken);

    // Get FAQs
    @GET(ConnectionInterface.API_FAQ)
    public Response getFAQs(@Query(BaseActivity.AUTH_TOKEN) String authToken);

    // Get all news
    @GET(ConnectionInterface.API_NEWS)
    public NewsResponse getAllNews(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("page") int page,
                                   @Query("per_page") int perpage);

    /**
     * Filled from the hometown_news key.
     */
    public static class NewsResponse {
        //Get the total of news - usage: response.hometown_news.size()
        public ArrayList<NewsItem> hometown_news;
    }

    // Get all events
    @GET(ConnectionInterface.API_EVENT)
    public EventResponse getAllEvents(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("page") int page,
                                      @Query("per_page") int perpage);

    /**
     * Filled from the hometown_events key.
     */
    public static class EventResponse {
        //Get the total of events - usage: response.hometown_events.size()
        public ArrayList<EventItem> hometown_events;
    }

    //Get all favorites
    @GET(ConnectionInterface.API_FAVORITE)
    public FavoriteResponse getAllFavorites(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("page") int page,
                                            @Query("per_page") int perpage);

    /**
     * Same edibles key and item type as GroceryResponse.
     */
    public static class FavoriteResponse {
        //Get the total of favorites - usage: response.edibles.size()
        public ArrayList<GroceryItem> edibles;
    }

    // Create favorite a grocery
    @PUT(ConnectionInterface.API_FAVORITE)
    public JsonObject createFavorite(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("edible_id") long edibleId);

    // Delete favorite a grocery
    @DELETE(ConnectionInterface.API_FAVORITE)
    public JsonObject deleteFavorite(@Query(BaseActivity.AUTH_TOKEN) String authToken, @Query("edible_id") long edibleId);

    // Get user's guidelines
    @GET(ConnectionInterface.API_GUIDELINES)
    public JsonObject getGuideline(@Query(BaseActivity.AUTH_TOKEN) String authToken);

    /**
     * Models a body with an error key; as a member of an interface it is implicitly public and
     * static.
     */
    class AuthError {
        public String error;
    }

}

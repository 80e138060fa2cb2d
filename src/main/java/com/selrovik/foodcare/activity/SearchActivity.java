/*
 * Shows one paged list of recipes, groceries, news, events or favorites, chosen by the "data"
 * intent extra, and opens a detail screen when a row is tapped. init picks the title and tap
 * handler, then getData routes to a per-category fetcher that runs in the background. There,
 * getNextPage updates the page number and query, the REST call sends the stored "auth_token", and
 * displayData appends the result to allData on the UI thread. All adapters read the shared allData
 * list, and PageList sets lastPage when a page comes back empty, which makes displayData drop the
 * load-more listener. Favorites are fetched in one request, without paging, and can be deleted
 * from their rows.
 */
package com.selrovik.foodcare.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.base.TwoBackgroundAdapter;
import com.selrovik.foodcare.model.EventItem;
import com.selrovik.foodcare.model.GroceryItem;
import com.selrovik.foodcare.model.ListItem;
import com.selrovik.foodcare.model.NewsItem;
import com.selrovik.foodcare.model.NutritionInfo;
import com.selrovik.foodcare.model.Recipe;
import com.selrovik.foodcare.model.RecipeEdible;
import com.selrovik.foodcare.util.Util;
import com.raltaren.superlistview.OnMoreListener;
import com.raltaren.superlistview.SuperListview;

import java.util.ArrayList;
import java.util.Collection;

import net.louislam.android.L;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EActivity
public class SearchActivity extends BaseActivity {

    /**
     * Category passed in the "data" extra; it selects the action-bar title, the tap target, the
     * fetcher in getData and the adapter built in displayData.
     */
    public static enum DataType {
        RECIPE,
        GROCERY,
        NEWS,
        EVENT,
        FAV
    }

    public static final String TAG = SearchActivity.class.getSimpleName();
    /**
     * Page size sent to the paged endpoints; favorites use their own fixed request of page 1 with
     * 50 items.
     */
    public static final int PER_PAGE = 20;

    @ViewById
    SuperListview listView;

    @ViewById
    TextView textViewNoResult;

    /**
     * Null until the first result page is shown, and set back to null by getNextPage when the
     * query changes; displayData treats null as the signal to build a new list and adapter.
     */
    BaseAdapter adapter;
    LayoutInflater inflater;

    DataType dataCategory;

    /**
     * Backing list that every adapter reads by position; it is a PageList so that an empty page
     * sets lastPage, and displayData replaces it when a new result set begins.
     */
    ArrayList allData;
    /**
     * Page number of the last request: getNextPage resets it to 0 on a new query and increments it
     * before each paged fetch, so the first request asks for page 1.
     */
    int page;

    SearchView mSearchView;
    /**
     * Starts empty so the first getData("") matches it and only advances the page instead of
     * resetting.
     */
    String queryStr = "";
    /**
     * Set by PageList when a fetch adds nothing; displayData then removes the load-more listener
     * instead of refreshing. Cleared only when the query changes.
     */
    boolean lastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The adapters inflate their row layouts with this inflater.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @AfterViews
    void init() {
        page = 0;
        // The caller must supply this extra, since the switch below and getData both dispatch on
        // it.
        dataCategory = (DataType) getIntent().getSerializableExtra("data");
        // getFavs appends to this list directly, while the paged categories replace it in
        // displayData because adapter is still null on the first page.
        allData = new PageList();
        switch (dataCategory) {
            case RECIPE:
                setActionbarTitle(getString(R.string.title_activity_recipe));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Bundle bundle = new Bundle();
                        // getItem returns the object at this position in allData, so the row's own
                        // model is handed to the detail screen.
                        bundle.putSerializable("recipe", (Recipe) adapter.getItem(position));
                        L.startActivity(SearchActivity.this, DetailActivity_.class, 0, bundle);
                    }
                });
                break;
            case GROCERY:
                setActionbarTitle(getString(R.string.title_activity_grocery));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("grocery", (GroceryItem) adapter.getItem(position));
                        L.startActivity(SearchActivity.this, DetailActivity_.class, 0, bundle);
                    }
                });
                break;
            case NEWS:
                setActionbarTitle(getString(R.string.title_activity_news));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("news", (NewsItem) adapter.getItem(position));
                        L.startActivity(SearchActivity.this, NewsActivity_.class, 0, bundle);
                    }
                });
                break;
            case EVENT:
                setActionbarTitle(getString(R.string.title_activity_events));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("event", (EventItem) adapter.getItem(position));
                        L.startActivity(SearchActivity.this, EventDetailActivity_.class, 0, bundle);
                    }
                });
                break;
            case FAV:
                setActionbarTitle(getString(R.string.title_activity_favorites));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Bundle bundle = new Bundle();
                        // Favorites are held as GroceryItem objects; their type field decides
                        // whether the row opens as a recipe or as a grocery item.
                        GroceryItem item = (GroceryItem) allData.get(position);
                        // A "RecipeDish" or "PrepRecipe" favorite is wrapped in a new Recipe and
                        // sent under the "recipe" key that RECIPE rows use; any other type goes
                        // under "grocery".
                        if (item.type.equals("RecipeDish") || item.type.equals("PrepRecipe")) {
                            Recipe r = new Recipe();
                            r.edible = (RecipeEdible) adapter.getItem(position);
                            bundle.putSerializable("recipe", r);
                        } else {
                            bundle.putSerializable("grocery", (GroceryItem) adapter.getItem(position));
                        }

                        L.startActivity(SearchActivity.this, DetailActivity_.class, 0, bundle);
                    }
                });
                break;
            default:
                break;
        }

        // The empty query equals the initial queryStr, so this first fetch only moves page from 0
        // to 1 and keeps adapter null, letting displayData build the list.
        getData("");
        initSearchView();
    }

    void initSearchView() {
        // Only recipes and groceries get the search field; the other categories hide the search
        // area.
        if (dataCategory == DataType.RECIPE || dataCategory ==  DataType.GROCERY) {
            mSearchView = (SearchView) findViewById(R.id.search_view);
            final TextView txtSearchDes = (TextView) findViewById(R.id.textViewSearchDes);
            // search_src_text is the SearchView's inner text field, styled here for both the hint
            // and the typed text.
            TextView searchTextView = (TextView) mSearchView
                    .findViewById(R.id.search_src_text);
            searchTextView.setHintTextColor(getResources().getColor(R.color.update_back_menu));
            searchTextView.setTextColor(getResources().getColor(R.color.update_text_black_common));

            if (dataCategory.equals(DataType.RECIPE)) {// the query hint shows in the search field before the user types
                mSearchView.setQueryHint("Search Recipe");
                txtSearchDes.setText("Search Recipe");
            } else if (dataCategory.equals(DataType.GROCERY)) {
                mSearchView.setQueryHint("Search Grocery");
                txtSearchDes.setText("Search Grocery");
            }
            mSearchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the search field hides the caption and widens the view to fill the
                    // row; onClose below undoes both.
                    txtSearchDes.setVisibility(View.GONE);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    mSearchView.setLayoutParams(param);//set a new width
                    mSearchView.requestLayout();

                }
            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // New text differs from queryStr, so getNextPage starts a new result set at
                    // page 1; submitting the same text again just fetches the next page and
                    // appends it.
                    getData(query);

                    // Returning false leaves the SearchView's default submit handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Shrinks the view back to wrap-content width before the caption is shown
                    // again.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    mSearchView.setLayoutParams(param);//set the default width
                    mSearchView.requestLayout();
                    txtSearchDes.setVisibility(View.VISIBLE);
                    // Returning false lets the SearchView carry out its normal close.
                    return false;
                }
            });
        } else {
            findViewById(R.id.viewSearchDes).setVisibility(View.GONE);
        }
    }

    /**
     * Called for the first load, for search submits and for each load-more request; news, events
     * and favorites ignore the query.
     */
    private void getData(String query) {
        switch (dataCategory) {
            case RECIPE:
                getRecipes(query);
                break;
            case GROCERY:
                getGroceryItems(query);
                break;
            case NEWS:
                getNews();
                break;
            case EVENT:
                getEvents();
                break;
            case FAV:
                getFavs();
                break;
            default:
                break;
        }
    }

    /**
     * Any addAll with an empty collection sets lastPage, whether it comes from displayData or from
     * getFavs; the list itself is left unchanged then.
     */
    class PageList extends ArrayList {
        @Override
        public boolean addAll(Collection collection) {
            if (collection.size() == 0) {
                lastPage = true;
            }
            return super.addAll(collection);
        }
    }

    /**
     * Runs on the background thread before each paged fetch. A query different from queryStr
     * starts over at page 0, and page then always advances by one: a new search for "milk"
     * requests page 1, and each later load-more with "milk" requests 2, 3 and so on.
     */
    private void getNextPage(String query) {
        if (!query.equals(queryStr)) {// new request new query
            lastPage = false;
            queryStr = query;
            page = 0;

            // This runs off the UI thread, so the adapter and the progress view are updated
            // through post. A null adapter makes displayData start a fresh list, adapter and
            // load-more listener for the new result set.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    adapter = null;
                    listView.showProgress();
                }
            });
        }
        page++;
    }

    @Background
    void deleteFav(GroceryItem ed) {
        showWaiting();
        try {
            RestService.getRestService().deleteFavorite(L.getString(this, "auth_token"), ed.id);
            showDeleteFaveSuccess(ed);
        } catch (RetrofitError e) {
            handleTimeoutError(e);
        }
        dismissWaiting();
    }

    @UiThread
    void showDeleteFaveSuccess(GroceryItem ed) {
        // mAlBuilder is also used for the delete confirmation, which sets a title and a No button;
        // both are cleared here so only the message and OK remain.
        mAlBuilder.setTitle("")
                .setMessage("Success! You've deleted favorite.")
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(null, null)
                .show();
        // ArrayList.remove drops the first element equal to ed, and the refresh makes the row
        // disappear without a new fetch.
        allData.remove(ed);
        adapter.notifyDataSetChanged();
    }

    @Background
    void getFavs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.showProgress();
            }
        });
        try {
            allData.addAll(RestService.getRestService().getAllFavorites(L.getString(this, "auth_token"), 1, 50).edibles);
            displayFav();
        } catch (RetrofitError e) {
            handleTimeoutError(e);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.hideProgress();
            }
        });
    }

    @UiThread
    void displayFav() {
        // Each call builds a new adapter and turns load-more off, since favorites arrive in a
        // single request.
        adapter = new FavsAdapter();
        listView.setOnMoreListener(null);
        listView.setLoadingMore(false);
        listView.setAdapter(adapter);
    }

    /**
     * Events pass an empty query, which matches queryStr for this category, so each call just
     * advances page and appends the next PER_PAGE items.
     */
    @Background
    void getEvents() {
        getNextPage("");
        try {
            displayData(RestService.getRestService().getAllEvents(L.getString(this, "auth_token"), page, PER_PAGE).hometown_events);
        } catch (RetrofitError e) {
            handleTimeoutError(e);
        }
    }

    /**
     * Same paging as getEvents, reading the hometown_news field of the response.
     */
    @Background
    void getNews() {
        getNextPage("");
        try {
            displayData(RestService.getRestService().getAllNews(L.getString(this, "auth_token"), page, PER_PAGE).hometown_news);
        } catch (RetrofitError e) {
            handleTimeoutError(e);
        }
    }

    @Background
    void getGroceryItems(String query) {
        getNextPage(query);
        try {
            Collection items;
            // getNextPage has already stored the query in queryStr, so non-empty text uses the
            // search endpoint and the empty query lists all groceries.
            if (queryStr.length() > 0) {
                items = RestService.getRestService().getGroceries(L.getString(this, "auth_token"), page, PER_PAGE, queryStr).edibles;
            } else {
                items = RestService.getRestService().getAllGroceries(L.getString(this, "auth_token"), page, PER_PAGE).edibles;
            }

            displayData(items);
        } catch (RetrofitError e) {
            handleTimeoutError(e);
        }
    }

    @Background
    void getRecipes(String query) {
        // Load-more calls arrive here with the current queryStr, so paging stays on the same
        // search; the recipes field of the response is appended.
        getNextPage(query);
        try {
            Collection items;
            if (queryStr.length() > 0) {
                items = RestService.getRestService().getRecipes(L.getString(this, "auth_token"), page, PER_PAGE, queryStr).recipes;
            } else {
                items = RestService.getRestService().getAllRecipes(L.getString(this, "auth_token"), page, PER_PAGE).recipes;
            }

            displayData(items);
        } catch (RetrofitError e) {
            handleTimeoutError(e);
        }
    }

    /**
     * Adds the fetched page to the list here on the UI thread, which the adapter reads. The first
     * page starts a fresh list and builds the adapter and load-more hook. Later pages either
     * refresh the list or, after an empty page, stop paging. An empty page adds nothing, so no
     * refresh is needed then.
     */
    @UiThread
    void displayData(Collection items) {
        if (adapter == null) {
            allData = new PageList();
        }
        allData.addAll(items);
        // Checked again after addAll because the adapter is built only once the fresh list holds
        // the first page.
        if (adapter == null) {
            switch (dataCategory) {
                case RECIPE:
                    adapter = new RecipeAdapter();
                    break;
                case GROCERY:
                    adapter = new GroceryAdapter();
                    break;
                case NEWS:
                    adapter = new NewsAdapter();
                    break;
                case EVENT:
                    adapter = new EventAdapter();
                    break;
                case FAV:
                    adapter = new FavsAdapter();
                    break;
                default:
                    break;
            }
            listView.setLoadingMore(false);
            listView.setAdapter(adapter);
            // Load-more goes back through getData with queryStr unchanged, so getNextPage sees no
            // new query and just requests the next page.
            listView.setupMoreListener(new OnMoreListener() {
                @Override
                public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                    getData(queryStr);
                }
            }, 5);

            listView.setAdapter(adapter);
        } else {
            if (lastPage) {// lazy load check last page
                listView.removeMoreListener();
            } else adapter.notifyDataSetChanged();

            // Clears the load-more spinner whether or not paging has ended.
            listView.hideMoreProgress();
        }
    }

    private abstract class SearchAdapter extends TwoBackgroundAdapter {

        /**
         * getCount also drives the empty-state text: it hides it whenever there is data, shows it
         * when the list is empty while loading more, and otherwise leaves it as it was.
         */
        @Override
        public int getCount() {
            if (allData.size() > 0) {
                textViewNoResult.setVisibility(View.GONE);
            } else if (listView.isLoadingMore()) {
                textViewNoResult.setVisibility(View.VISIBLE);
            }

            return allData.size();
        }

        @Override
        public Object getItem(int position) {
            return allData.get(position);
        }

        /**
         * Every item in allData must be a ListItem here, since the row id is read from that type.
         */
        @Override
        public long getItemId(int position) {
            return ((ListItem) allData.get(position)).id;
        }
    }

    private class RecipeAdapter extends SearchAdapter {
        @Override
        public View onGetView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.recipe_item, parent, false);
            }
            Recipe rEdible = (Recipe) allData.get(position);
            TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            textViewName.setText(rEdible.edible.name);

            // The row icon is the image chosen by the NutritionInfo built from the recipe's score.
            NutritionInfo info = NutritionInfo.createNIRecipeDetail(rEdible.edible.score);
            ImageView imageViewIcon = (ImageView) convertView.findViewById(R.id.textViewIcon);
            imageViewIcon.setImageResource(info.imageId);
            return convertView;
        }
    }

    private class GroceryAdapter extends SearchAdapter {
        @Override
        public View onGetView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grocery_item, parent, false);
            }
            GroceryItem item = (GroceryItem) allData.get(position);
            TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            textViewName.setText(item.name);
            TextView textViewBrand = (TextView) convertView.findViewById(R.id.textViewBrand);
            textViewBrand.setText(item.brand_name);
            return convertView;
        }
    }

    private class NewsAdapter extends SearchAdapter {
        @Override
        public View onGetView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.news_item, parent, false);
            }
            NewsItem item = (NewsItem) allData.get(position);
            TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            textViewName.setText(item.title);
            // The textViewBrand view holds the publish date, parsed from yyyy-MM-dd and shown with
            // the month name, followed by " - " and the author.
            TextView textViewDescription = (TextView) convertView.findViewById(R.id.textViewBrand);
            textViewDescription.setText(Util.stringFromDate(Util.dateFromString(item.published_at, "yyyy-MM-dd"), "MMMM dd, yyyy")
                    + " - " + item.author);
            return convertView;
        }
    }

    private class EventAdapter extends SearchAdapter {
        @Override
        public View onGetView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.event_item, parent, false);
            }
            EventItem item = (EventItem) allData.get(position);
            TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            textViewName.setText(item.title);
            TextView textViewOwner = (TextView) convertView.findViewById(R.id.textViewOwner);
            textViewOwner.setText(item.owner);
            TextView textViewStart = (TextView) convertView.findViewById(R.id.textViewStart);
            textViewStart.setText(Util.stringFromDate(Util.dateFromString(item.start_dt, "yyyy-MM-dd'T'HH:mm:ss'Z'"), "MMMM dd, yyyy hh:mm a"));
            return convertView;
        }
    }

    private class FavsAdapter extends SearchAdapter {

        @Override
        public View onGetView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fav_item, parent, false);
            }
            final GroceryItem item = (GroceryItem) allData.get(position);
            TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            textViewName.setText(item.name);

            // The click listener is set on every bind, so a recycled row deletes the item now at
            // its position rather than the one it first showed.
            convertView.findViewById(R.id.imgBtDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming runs deleteFav in the background; No just closes the dialog.
                    mAlBuilder.setTitle(R.string.update_delete_confirm)
                            .setMessage("Do you want to remove this from your Saved Favorites?")
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteFav(item);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            });
            return convertView;
        }
    }
}

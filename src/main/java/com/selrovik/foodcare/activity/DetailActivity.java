/*
 * Shows one recipe, grocery item or restaurant dish, chosen by which serializable intent extra is
 * present; the extras are checked in that order. onCreate fills the header views from the extra
 * and then starts getRealEdible on a background thread. That method fetches the full edible JSON
 * with the stored auth token and decodes it with Gson and a custom nutrition-fact deserializer
 * into mRealEdible. It then hands off to UI-thread methods that count warnings and add the detail
 * fragments. The warning click and the favorite button do nothing while mRealEdible is null, and
 * the fragments read it through getEdible.
 */
package com.selrovik.foodcare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.selrovik.foodcare.Constant;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.fragments.recipedetail.FragIngredient_;
import com.selrovik.foodcare.fragments.recipedetail.FragInstruction_;
import com.selrovik.foodcare.fragments.recipedetail.FragNutrition_;
import com.selrovik.foodcare.model.GroceryItem;
import com.selrovik.foodcare.model.NutritionInfo;
import com.selrovik.foodcare.model.RealEdible;
import com.selrovik.foodcare.model.Recipe;
import com.selrovik.foodcare.model.Restaurant;
import com.selrovik.foodcare.util.BitmapLruCache;
import com.selrovik.foodcare.util.NFJsonDeserializer;
import com.selrovik.foodcare.view.CustomTextView;

import java.util.ArrayList;

import net.louislam.android.L;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EActivity
public class DetailActivity extends BaseActivity {
    /**
     * Extra key under which mRealEdible is passed to WarningActivity_.
     */
    public static final String REAL_EDIBLE_KEY = "RealEdibleKey";

    @ViewById(R.id.layoutGroceryNutritionScore)
    RelativeLayout mLayoutGroceryNutritionScore;

    @ViewById(R.id.layoutWarning)
    LinearLayout mLayoutWarning;

    //Food image
    @ViewById(R.id.imageViewFood)
    NetworkImageView mImgFood;

    //guideline
    @ViewById(R.id.imageViewGuide)
    ImageView mImgGuide;

    @ViewById(R.id.textViewGuide)
    TextView mTxtGuide;

    //warning
    @ViewById(R.id.textViewWarning)
    TextView mTxtWarning;

    @ViewById(R.id.textViewWarningTail)
    CustomTextView mTxtWarningTail;

    @ViewById(R.id.textViewResName)
    TextView mTxtBrandOrResName;

    @ViewById(R.id.textViewFoodTitle)
    TextView mTxtFoodTitle;

    /**
     * These stay null until the fetch succeeds, because they are created only in the
     * init...Fragments methods.
     */
    FragIngredient_ fragIngredient;
    FragInstruction_ fragInstruction;
    FragNutrition_ fragNutrition;

    /**
     * At most one of recipe, grocery and dish is set, by whichever extra onCreate matched first;
     * getRealEdible branches on the same order.
     */
    Recipe recipe;
    GroceryItem grocery;
    public Restaurant.Dish dish;

    /**
     * For a recipe this stays null when the request fails. For a grocery item or a dish it is
     * assigned before the request is sent, so being non-null there does not mean that edible was
     * fetched.
     */
    RealEdible mRealEdible;//new data

    RequestQueue mRequestQueue;

    /**
     * Nutrient ids of flagged facts, appended by countWarnings; the list is never cleared.
     */
    ArrayList<Integer> mListWarnings = new ArrayList<>();

    /**
     * Holds "recipe", "grocery" or "res_dish", or stays empty when no extra matched; only the
     * favorite success message reads it.
     */
    String mCurrentDetail = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved state goes up: the detail fragments need the refetched data and are added
        // again once it arrives, so none is restored after a re-creation.
        super.onCreate(null);
        setContentView(R.layout.activity_recipe_detail);

        setActionbarPhoto(R.drawable.logo);
        mRequestQueue = Volley.newRequestQueue(this);

        // If none of the three extras is present, no data is loaded and the screen keeps its
        // layout defaults.
        if (getIntent().getSerializableExtra("recipe") != null) {
            mCurrentDetail = "recipe";
            // Recipes show the logo image in the action bar in place of the text title.
            ActionBar actionBar = getSupportActionBar();
            TextView text = (TextView) actionBar.getCustomView().findViewById(R.id.textViewTitle);
            text.setVisibility(View.GONE);
            ImageView imgTitle = (ImageView) actionBar.getCustomView().findViewById(R.id.imageViewItemTitle);
            imgTitle.setImageResource(R.drawable.logo);
            initRecipe();
        } else if (getIntent().getSerializableExtra("grocery") != null) {
            mCurrentDetail = "grocery";
            hideNonGroceryInfo();
            initGrocery();
        } else if(getIntent().getSerializableExtra("res_dish") != null){
            mCurrentDetail = "res_dish";
            initDish();
        }
    }

    void hideNonGroceryInfo() {
        mLayoutGroceryNutritionScore.setVisibility(View.GONE);
    }

    public Recipe getRecipe() {
        return recipe;
    }

    /**
     * Dishes use the dish-warning guideline, and the food image stays hidden until loadDishPhoto
     * finds a usable URL after the fetch.
     */
    private void initDish() {
        dish = (Restaurant.Dish) getIntent().getSerializableExtra("res_dish");

        initDishGuideline(dish.score);
        mImgFood.setVisibility(View.GONE);

        if(dish.res_name != null) {
            mTxtBrandOrResName.setVisibility(View.VISIBLE);
            mTxtBrandOrResName.setText(dish.res_name);
        }

        mTxtFoodTitle.setText(dish.name);

        getRealEdible();//start task fetch edible
    }

    private void initGrocery() {
        grocery = (GroceryItem) getIntent().getSerializableExtra("grocery");

        initDishGuideline(grocery.score);
        mImgFood.setVisibility(View.GONE);

        mTxtFoodTitle.setText(grocery.name);

        if(grocery.brand_name != null){
            mTxtBrandOrResName.setVisibility(View.VISIBLE);
            mTxtBrandOrResName.setText(grocery.brand_name);
        }

        getRealEdible();//start task fetch edible
    }

    /**
     * Unlike dishes and groceries, a recipe gets the recipe-detail guideline, its picture is
     * loaded straight away from the extra, and the community view is hidden.
     */
    private void initRecipe() {
        recipe = (Recipe) getIntent().getSerializableExtra("recipe");

        mImgFood.setImageUrl(recipe.edible.picture_original, new ImageLoader(mRequestQueue, new BitmapLruCache()));

        //guideline
        initGuideline(recipe.edible.score);

        mTxtFoodTitle.setText(recipe.edible.name);

        if(recipe.edible.brand_name != null){
            mTxtBrandOrResName.setText(recipe.edible.brand_name);
            mTxtBrandOrResName.setVisibility(View.VISIBLE);
        }

        View viewCommunity = findViewById(R.id.viewCommunity);
        viewCommunity.setVisibility(View.GONE);

        getRealEdible();//start task fetch edible
    }

    @Click(R.id.layoutWarning)
    void onClickWarning() {
        if(mRealEdible != null){
            Intent intent = new Intent(this, WarningActivity_.class);
            intent.putExtra(REAL_EDIBLE_KEY, mRealEdible);
            startActivity(intent);
        }
    }

    @Click(R.id.buttonAddFav)
    void onClickFavButton(){
        if(mRealEdible != null){
            createFavorite();
        }
    }

    @Background(id = "long_task")
    void createFavorite(){
        showWaiting();
        try {
            // The id comes from the fetched edible, not from the grocery or dish extra, so for
            // those kinds it depends on the earlier fetch having filled mRealEdible.edible.
            RestService.getRestService().createFavorite(L.getString(this, "auth_token"), mRealEdible.edible.id);
            dismissWaiting();
            showAddFavSuccess();
        } catch (final RetrofitError error) {
            dismissWaiting();
            // A failure dialog appears only when the base class did not already handle the error
            // as a timeout; that check shows its dialog, so it runs on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!hasHandleTimeoutError(error)){
                        showAddFavFail();
                    }
                }
            });
        }
    }

    @UiThread
    void showAddFavSuccess(){
        // Recipes, and the empty mCurrentDetail case, keep the "recipe" wording; groceries and
        // dishes get "item".
        String strFav = "This recipe was added to your favorites.";
        if(mCurrentDetail.equals("grocery") || mCurrentDetail.equals("res_dish")){
            strFav = "This item was added to your favorites.";
        }
        mAlBuilder.setTitle("Add to Favorites").setMessage(strFav).setPositiveButton(R.string.ok, null).show();
    }

    @UiThread
    void showAddFavFail(){
        mAlBuilder.setTitle("Add to Favorites").setMessage("Add to Favorites failed").setPositiveButton(R.string.ok, null).show();
    }

    @Click(R.id.textViewFoodTitle)
    void onClickTxtFoodTitle(View v){
        v.setSelected(true);
    }

    /**
     * A fact counts as a warning when its score is present and is either the literal "null" string
     * or a number below 1. The FAKE_NULL test comes first so that Double.valueOf never parses
     * "null". For example, scores "0.5", "null", "1.2" and null flag the first two and show "(2
     * warnings)".
     */
    @UiThread
    void countWarnings() {
        for (RealEdible.ExtraEdible.NutritionFact nf : mRealEdible.edible.nutritional_facts) {
            if (nf.score != null) {
                if (nf.score.equals(Constant.FAKE_NULL) || Double.valueOf(nf.score) < 1) {
                    mListWarnings.add(nf.nutrient.nutrient_id);
                }
            }
        }

        if (mListWarnings.size() > 0) {
            String warningText = "View Nutrition Insights (" + mListWarnings.size() + " warnings) ";
            mTxtWarning.setText(warningText);

            mTxtWarningTail.setText(getText(R.string.update_ic_chevron_right));
        }else{//if size == 0 = no warning hide layoutWarning
            mLayoutWarning.setVisibility(View.GONE);
            // The new RelativeLayout params keep the size and the zeroed margins but carry none of
            // the old layout rules, so the guide image is placed as if it had no alignment rules
            // once the warning row is gone.
            ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(mImgGuide.getLayoutParams());
            p.setMargins(0, 0, 0, 0);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(p);
            mImgGuide.setLayoutParams(rlp);//hide mLayoutWarning and add align to top to mImgGuide
        }
    }

    /**
     * A recipe is fetched with getEdible and decoded as a whole RealEdible. Groceries and dishes
     * both use getGroceryEdible, decode an ExtraEdible and wrap it in a new RealEdible. On a
     * RetrofitError no fragments are added, and the base class gets the error for its timeout
     * handling.
     */
    @Background(id = "long_task")
    void getRealEdible() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(RealEdible.ExtraEdible.NutritionFact.class, new NFJsonDeserializer()).create();

        try {
            if (recipe != null) {
                JsonObject edibleJson = RestService.getRestService().getEdible(recipe.edible.id, L.getString(this, "auth_token"));
                mRealEdible = gson.fromJson(edibleJson, RealEdible.class);
                // This and the later init calls post to the UI thread, so they run after
                // mRealEdible has been assigned here.
                initRecipeFragments();
            } else if (grocery != null) {
                mRealEdible = new RealEdible();

                JsonObject edibleJson = RestService.getRestService().getGroceryEdible(grocery.id, L.getString(this, "auth_token"));
                mRealEdible.edible = gson.fromJson(edibleJson, RealEdible.ExtraEdible.class);
                initGroceryFragments();
            } else if(dish != null){
                mRealEdible = new RealEdible();

                JsonObject edibleJson = RestService.getRestService().getGroceryEdible(dish.id, L.getString(this, "auth_token"));
                mRealEdible.edible = gson.fromJson(edibleJson, RealEdible.ExtraEdible.class);
                initDishFragments();
                loadDishPhoto();
            }

        } catch (RetrofitError error) {
            error.printStackTrace();
            handleTimeoutError(error);
        }
    }

    @UiThread
    void initRecipeFragments() {
        countWarnings();

        fragIngredient = new FragIngredient_();
        fragInstruction = new FragInstruction_();
        fragNutrition = new FragNutrition_();

        addFragmentDetailToContent(fragIngredient, fragInstruction, fragNutrition);
    }

    /**
     * Recipes map their score through createNIRecipeDetail, while groceries and dishes use
     * createDishWarning in initDishGuideline.
     */
    void initGuideline(Double score){
        NutritionInfo nInfo = NutritionInfo.createNIRecipeDetail(score);
        mImgGuide.setImageResource(nInfo.imageId);
        mTxtGuide.setText(Html.fromHtml(nInfo.description));
    }

    void initDishGuideline(Double score){
        NutritionInfo nInfo = NutritionInfo.createDishWarning(score);
        mImgGuide.setImageResource(nInfo.imageId);
        mTxtGuide.setText(Html.fromHtml(nInfo.description));
    }

    /**
     * Groceries get only the nutrition fragment, flagged as grocery, and countWarnings is not
     * called, so the warning row keeps its layout state.
     */
    @UiThread
    void initGroceryFragments() {
        fragNutrition = new FragNutrition_();
        fragNutrition.setIsGrocery(true);
        addFragmentDetailToContent(fragNutrition);
    }

    @UiThread
    void initDishFragments(){
        countWarnings();
        fragNutrition = new FragNutrition_();
        addFragmentDetailToContent(fragNutrition);
    }

    @UiThread
    void loadDishPhoto(){
        // The photo is shown only when the URL is non-null, non-empty and does not contain
        // "placeholder"; otherwise the image stays hidden as set in initDish.
        if(mRealEdible.edible.picture_original != null
                && mRealEdible.edible.picture_original.length() > 0
                && !mRealEdible.edible.picture_original.contains("placeholder")){
            mImgFood.setVisibility(View.VISIBLE);
            mImgFood.setImageUrl(mRealEdible.edible.picture_original, new ImageLoader(mRequestQueue, new BitmapLruCache()));
        }
    }

    /**
     * Each fragment gets its own transaction and the tag "frag" plus its position, so for a recipe
     * the ingredient, instruction and nutrition fragments are "frag0", "frag1" and "frag2".
     * commitAllowingStateLoss is used because this runs after an async fetch, when the state may
     * already have been saved.
     */
    void addFragmentDetailToContent(Fragment... frags) {
        if (!isActivityDestroyed()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            for(int i = 0; i < frags.length; i++){
                fragmentManager.beginTransaction()
                        .add(R.id.viewSearchContainer,frags[i],"frag" + i)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Fragments call this to read the fetched data. It returns null before the fetch, and also for
     * a recipe whose fetch failed.
     */
    public RealEdible getEdible() {
        return mRealEdible;
    }

    /**
     * Unlike addFragmentDetailToContent, this uses replace, so every fragment in the container is
     * swapped out for the one given.
     */
    void loadFragment(Fragment fragment){
        if(!isActivityDestroyed()){
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.viewSearchContainer, fragment)
                    .commitAllowingStateLoss();
        }
    }

}

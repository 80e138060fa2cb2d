/*
 * Drives the favourites, recipe and grocery lists end to end under Robolectric. Each test signs in
 * a fresh user and starts the list screen with the data type its Home row would pass. It then
 * waits for rows from the stub server and taps, scrolls, searches or deletes, checking the screens
 * that follow. openFromHome, rows and openRow are the shared path: the list screen is built from
 * an intent, its ListView is found by walking the view tree, and a tapped row's started intent is
 * replayed into a new detail activity. Every step after a load goes through waitUntil, so nothing
 * is asserted before the answer it depends on has landed.
 */
package com.selrovik.foodcare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.raltaren.superlistview.SuperListview;
import com.selrovik.foodcare.activity.DetailActivity_;
import com.selrovik.foodcare.activity.SearchActivity;
import com.selrovik.foodcare.activity.SearchActivity_;
import com.selrovik.foodcare.activity.WarningActivity_;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.model.GroceryItem;
import com.selrovik.foodcare.model.Recipe;

import net.louislam.android.L;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 favourites, J14 recipes, J16 grocery: Home rows 0, 1 and 3 and the screens they lead to. */
@RunWith(RobolectricTestRunner.class)
public class FoodJobsTest extends AppTest {

    /** Starts the list as HomeFragment.onItemClick does for the row of this type. */
    static SearchActivity_ openFromHome(SearchActivity.DataType type) {
        // The type goes in under the "data" key as a Serializable, the same key the home menu test
        // checks on the intents Home starts, so both agree on how the screen learns what to list.
        Bundle b = new Bundle();
        b.putSerializable("data", type);
        Intent intent = new Intent(app(), SearchActivity_.class).putExtras(b);
        // setup() takes the activity through create, start and resume, which starts the first page
        // load; the adapter and first child appear only once that load answers, hence the wait
        // below.
        SearchActivity_ a = Robolectric.buildActivity(SearchActivity_.class, intent).setup().get();
        waitUntil(() -> rows(a).getAdapter() != null && rows(a).getChildCount() > 0);
        return a;
    }

    /** The rows of the screen's list. */
    static ListView rows(SearchActivity_ a) {
        // R.id.listView names the SuperListview wrapper rather than a ListView, so the real list
        // inside it is searched for.
        return find(a.findViewById(R.id.listView));
    }

    /**
     * Depth-first search returning the first ListView met, v itself included; it returns null when
     * the subtree holds none, and a null v also gives null because instanceof is false for null.
     */
    static ListView find(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        // The loop condition rechecks instanceof ViewGroup on each pass, so a leaf view skips the
        // loop entirely.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void search(SearchActivity_ a, String query) {
        SearchView sv = (SearchView) a.findViewById(R.id.search_view);
        // An iconified SearchView shows no text box, so it is expanded before the query is set.
        sv.setIconified(false);
        // As a user would, the opened field is laid out before the query is typed and sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Passing true submits the query, firing the submit listener that starts a new search
        // instead of only changing the text.
        sv.setQuery(query, true);
    }

    /** Taps a row and opens the detail screen from the started intent, its data loaded. */
    static DetailActivity_ openRow(SearchActivity_ a, int position) {
        ListView lv = rows(a);
        // performItemClick is given the row's child view, so position must fall among the rows
        // currently laid out; for example, 0 or 1 right after the first page shows.
        lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
        // The tap only records the start under Robolectric, so the intent is taken here and
        // replayed into a real DetailActivity_ below.
        Intent next = waitForStarted(a);
        assertEquals(DetailActivity_.class.getName(), next.getComponent().getClassName());
        DetailActivity_ d = Robolectric.buildActivity(DetailActivity_.class, next).setup().get();
        // Waits for the loaded edible and the first detail fragment, then for the nutrition label
        // text, so callers can read the whole screen at once.
        waitUntil(() -> d.getEdible() != null && d.getSupportFragmentManager().findFragmentByTag("frag0") != null);
        waitUntil(() -> text(d).contains("Nutrition Facts"));
        return d;
    }

    static int iconOf(View row) {
        // Returns the drawable resource id the row icon was created from, so tests can compare it
        // with R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(R.id.textViewIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recipesPageOnScrollAndSearchFromPageOne() throws Exception {
        signInNewUser();
        SearchActivity_ a = openFromHome(SearchActivity.DataType.RECIPE);
        SuperListview list = (SuperListview) a.findViewById(R.id.listView);
        // The first page holds 20 rows.
        assertEquals(20, rows(a).getCount());
        String screen = text(a);
        assertTrue(screen, screen.contains("Recipes") && screen.contains("Red Beans and Rice"));
        // the score for the user's goals picks the row icon: too little fiber is a caution, all goals met pass
        assertEquals(R.drawable.warning_50_74, iconOf(rows(a).getChildAt(0)));
        assertEquals(R.drawable.passing_100, iconOf(rows(a).getChildAt(1)));
        screenshot(a, "recipes");

        // scrolling near the end loads page 2; the empty page 3 ends the paging
        rows(a).setSelection(19);
        // Page 2 adds 5 rows, 20 + 5 = 25, fewer than a full page.
        waitUntil(() -> rows(a).getCount() == 25);
        waitUntil(() -> !list.isLoadingMore());
        // For half a second the main looper is drained every 10 ms, and loading must be off at
        // each pass, showing that the empty page 3 starts no further request.
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse("asks for more past the last page", list.isLoadingMore());
        }

        // a new query starts again at page 1; while it is pending, the shown rows stay as the list knows them
        synchronized (server) {
            // While this block holds the server's monitor, the chicken query stays unanswered, so
            // the checks inside see the list mid-search.
            search(a, "chicken");
            // The list hides itself while a new query is pending.
            waitUntil(() -> rows(a).getVisibility() == View.INVISIBLE);
            // The ListView's count must agree with its adapter's even while hidden; a mismatch
            // would mean the list is out of step with its data.
            assertEquals(rows(a).getCount(), rows(a).getAdapter().getCount());
        }
        // Once the monitor is released, the answer lands with 4 rows, counted from page 1 again.
        waitUntil(() -> rows(a).getCount() == 4);
        assertTrue(text(a).contains("Chicken and Okra Gumbo"));
        waitUntil(() -> !list.isLoadingMore());

        // A query with no matches empties the list and reveals the no-result text.
        search(a, "zzzz");
        waitUntil(() -> a.findViewById(R.id.textViewNoResult).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(a).getCount());
        screenshot(a, "recipes-none");
    }

    @Test
    public void recipeDetailWarningsAndAddToFavourites() {
        signInNewUser();
        SearchActivity_ a = openFromHome(SearchActivity.DataType.RECIPE);
        // Row 0 is Red Beans and Rice, the caution row seen in the list test.
        DetailActivity_ d = openRow(a, 0);
        // The tapped row's model reaches the detail screen under the "recipe" key.
        assertTrue(d.getIntent().getSerializableExtra("recipe") instanceof Recipe);
        waitUntil(() -> text(d).contains("Legend"));
        String screen = text(d);
        // Each part must show: the caution banner with one warning, the ingredients with serving
        // and amount lines, the timed and numbered instructions, and the goal and score legend.
        for (String part : new String[]{"Red Beans and Rice", "Caution. Nutrients are above/below your food cares",
                "View Nutrition Insights (1 warnings)", "Ingredients", "Serves: 2, Serving Size: 1 cup", "Olive oil", "1 tbsp",
                "Instructions", "Prep time is 10 minutes, Cook time is 15 minutes", "1. Prepare the olive oil.",
                "Goal", "Score", "< 667 kcal", "Information Missing!"}) {
            assertTrue(part + " in " + screen, screen.contains(part));
        }
        // The detail's guide icon repeats the list row's caution icon.
        assertEquals(R.drawable.warning_50_74, shadowOf(((ImageView) d.findViewById(R.id.imageViewGuide)).getDrawable()).getCreatedFromResId());
        screenshot(d, "recipe-detail");

        // turned (re-created), the screen fetches again and shows each detail part once
        ActivityController<DetailActivity_> turned = Robolectric.buildActivity(DetailActivity_.class, d.getIntent()).setup();
        // Waiting for frag2 before recreate ensures all detail fragments were added first, so the
        // count afterwards shows whether re-creation doubled them.
        waitUntil(() -> turned.get().getSupportFragmentManager().findFragmentByTag("frag2") != null);
        turned.recreate();
        waitUntil(() -> turned.get().getSupportFragmentManager().findFragmentByTag("frag2") != null);
        // Three fragments, tagged frag0 to frag2 as the waits show, one for each detail part.
        assertEquals(3, turned.get().getSupportFragmentManager().getFragments().size());

        // the warning row opens the facts sorted by score, the lowest (Fiber, a caution) first
        d.findViewById(R.id.layoutWarning).performClick();
        // The warnings screen is built from the intent the warning row's click recorded.
        Intent next = shadowOf(d).getNextStartedActivity();
        WarningActivity_ w = Robolectric.buildActivity(WarningActivity_.class, next).setup().get();
        ListView facts = (ListView) w.findViewById(R.id.listViewWarning);
        // Nine nutrient facts are listed.
        assertEquals(9, facts.getCount());
        String first = text(facts.getChildAt(0));
        // The fiber row shows its difference from the goal signed, here -4 g.
        assertTrue(first, first.startsWith("Caution. Fiber is above or below") && first.contains("-4 g"));
        assertEquals(R.drawable.warning_50_74, shadowOf(((ImageView) facts.getChildAt(0).findViewById(R.id.imageViewWarnImg)).getDrawable()).getCreatedFromResId());
        assertTrue(text(facts.getChildAt(1)).startsWith("Perfect Match! Calories are within"));
        // the calories value is shown as its number alone
        String calories = text(facts.getChildAt(1).findViewById(R.id.textViewDishValue));
        // Only digits and a trailing line break, with no unit.
        assertTrue(calories, calories.matches("\\d+\n"));
        screenshot(w, "warnings");

        d.findViewById(R.id.buttonAddFav).performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals("Add to Favorites This recipe was added to your favorites.", dialogText(dialog));
        dialog.dismiss();

        // a refused request shows the failure and lifts the waiting overlay
        L.storeString(app(), "auth_token", "expired");
        // The stored token no longer belongs to the signed-in user, so the server refuses the
        // request.
        d.findViewById(R.id.buttonAddFav).performClick();
        waitUntil(() -> dialogText(waitForDialog()).contains("failed"));
        // The overlay view is removed from the hierarchy, not just hidden, once the failure shows.
        waitUntil(() -> d.findViewById(R.id.viewLoading) == null);
    }

    @Test
    public void grocerySearchAndDetailWithNutritionOnly() {
        signInNewUser();
        SearchActivity_ a = openFromHome(SearchActivity.DataType.GROCERY);
        assertEquals(20, rows(a).getCount());
        assertTrue(text(a).contains("Bayou Bakery"));
        rows(a).setSelection(19);
        // Groceries page like recipes: 20 rows, then 5 more after scrolling to row 19.
        waitUntil(() -> rows(a).getCount() == 25);

        search(a, "whole");
        // The query "whole" matches three grocery rows.
        waitUntil(() -> rows(a).getCount() == 3);
        DetailActivity_ d = openRow(a, 0);
        // Grocery rows pass their model under the "grocery" key instead of "recipe".
        assertTrue(d.getIntent().getSerializableExtra("grocery") instanceof GroceryItem);
        String screen = text(d);
        assertTrue(screen, screen.contains("Whole Grain Bread") && screen.contains("Bayou Bakery") && screen.contains("720 kcal"));
        // Groceries carry nutrition only, so no scoring, legend, ingredients or warning text may
        // appear.
        for (String part : new String[]{"Goal", "Score", "Legend", "Ingredients", "warnings", "Match"}) {
            assertFalse(part + " in " + screen, screen.contains(part));
        }
        screenshot(d, "grocery-detail");

        d.findViewById(R.id.buttonAddFav).performClick();
        // The confirmation says "item" where the recipe one says "recipe".
        assertEquals("Add to Favorites This item was added to your favorites.", dialogText(waitForDialog()));
    }

    @Test
    public void favouritesOpenByTypeAndDeleteAfterConfirm() {
        signInNewUser();
        // The favourites are created through the REST client with the new user's token, so the
        // list has two rows when it first opens.
        String token = L.getString(app(), "auth_token");
        RestService.getRestService().createFavorite(token, 1001);  // Red Beans and Rice, a recipe
        RestService.getRestService().createFavorite(token, 2001);  // Whole Grain Bread, a grocery
        SearchActivity_ a = openFromHome(SearchActivity.DataType.FAV);
        String screen = text(a);
        assertTrue(screen, screen.contains("Favorites") && screen.contains("Red Beans and Rice") && screen.contains("Whole Grain Bread"));
        // The favourites screen hides the search description block.
        assertEquals(View.GONE, a.findViewById(R.id.viewSearchDes).getVisibility());
        screenshot(a, "favourites");

        // The list mixes types, and each row opens the detail screen with the extra key matching
        // its own type.
        DetailActivity_ recipe = openRow(a, 0);
        waitUntil(() -> text(recipe).contains("Ingredients"));
        assertTrue(recipe.getIntent().getSerializableExtra("recipe") instanceof Recipe);
        DetailActivity_ grocery = openRow(a, 1);
        assertTrue(grocery.getIntent().getSerializableExtra("grocery") instanceof GroceryItem);
        assertFalse(text(grocery).contains("Goal"));

        rows(a).getChildAt(0).findViewById(R.id.imgBtDelete).performClick();
        AlertDialog confirm = waitForDialog();
        assertEquals("Confirm Delete Do you want to remove this from your Saved Favorites?", dialogText(confirm));
        // Cancelling leaves both favourites; idling the looper lets any posted work run before the
        // rows are counted.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, rows(a).getCount());

        rows(a).getChildAt(0).findViewById(R.id.imgBtDelete).performClick();
        // Confirming deletes on the server; the list then drops to one row and a success dialog
        // follows.
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(a).getCount() == 1);
        assertTrue(dialogText(waitForDialog()).contains("Success! You've deleted favorite."));
        assertFalse(text(a).contains("Red Beans and Rice"));
        // The server itself must hold one favourite, read back with the same token.
        assertEquals(1, RestService.getRestService().getAllFavorites(token, 1, 50).edibles.size());
    }
}

/*
 * Hosts a three-level browser for health resources in one container: a home list of tags, a
 * resource list for a chosen tag, and a detail page. The "data" intent extra picks the category
 * and title, and a tag click on the home fragment leads to loadHRResource. loadFragment records
 * each shown fragment in fragCurrent, so onBackPressed can step back one level at a time.
 */
package com.selrovik.foodcare.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.fragments.hr.FragHRDetail;
import com.selrovik.foodcare.fragments.hr.FragHRDetail_;
import com.selrovik.foodcare.fragments.hr.FragHRHome_;
import com.selrovik.foodcare.fragments.hr.FragHRResource;
import com.selrovik.foodcare.fragments.hr.FragHRResource_;
import com.selrovik.foodcare.model.HRResource;
import com.selrovik.foodcare.model.HRTag;

import org.androidannotations.annotations.EActivity;

@EActivity
public class HeathResourceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Category name from the intent; it is passed along with the clicked tag to each resource
     * list.
     */
    String mCurrentCategory;

    FragHRHome_ fragHrHome;

    Object fragCurrent;
    FragHRResource_ fragHRResource;
    FragHRDetail_ fragHRDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heath_resource);
        mCurrentCategory = getIntent().getStringExtra("data");
        // Only "Programs" and "Education Tips" are handled; any other value leaves the title unset
        // and loads no fragment.
        if (mCurrentCategory.equals("Programs")) {
            initProgramsAction();
        } else if (mCurrentCategory.equals("Education Tips")) {
            initEduTipsAction();
        }
    }

    void initProgramsAction() {
        setActionbarTitle("Programs");
        loadHRHome();
    }

    void initEduTipsAction() {
        setActionbarTitle("Education Tips");
        loadHRHome();
    }

    public void loadHRHome() {
        fragHrHome = new FragHRHome_();
        // The activity itself receives item clicks from the home list, see onItemClick.
        fragHrHome.setOnItemClickListener(this);
        loadFragment(fragHrHome);
    }

    public void loadHRResource(String category, HRTag hrTag) {
        fragHRResource = FragHRResource.createInstance(category, hrTag);
        loadFragment(fragHRResource);
    }

    public void loadHRDetail(HRResource hrResource) {
        fragHRDetail = FragHRDetail.createInstance(hrResource);
        loadFragment(fragHRDetail);
    }

    void loadFragment(Fragment fragment) {
        // Recorded before the swap so onBackPressed knows which level is on screen; the
        // transaction is not added to the back stack, so this field is the only navigation
        // history.
        fragCurrent = fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }


    @Override
    public void onBackPressed() {
        if (fragCurrent != null) {
            // Detail goes back to the last resource list kept in fragHRResource, a resource list
            // goes back to the home fragment, and anything else closes the activity.
            if (fragCurrent instanceof FragHRDetail_) {
                loadFragment(fragHRResource);
            } else if (fragCurrent instanceof FragHRResource_) {
                loadFragment(fragHrHome);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The home list's adapter items are HRTag objects; the clicked one opens its resource
        // list.
        HRTag hrTag = (HRTag)adapterView.getAdapter().getItem(position);
        loadHRResource(mCurrentCategory, hrTag);
    }
}

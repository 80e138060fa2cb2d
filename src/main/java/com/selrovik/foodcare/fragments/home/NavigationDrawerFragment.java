package com.selrovik.foodcare.fragments.home;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selrovik.foodcare.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer list. Its rows are the MainActivity.EPosition entries in declaration order, so a
 * row's position is the index the callbacks receive. Home is selected when the fragment is
 * created. The action-bar home button opens and closes the drawer; the host can swallow that
 * button first (MainActivity does so while it waits).
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the host activity.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    NavigationDrawerCallbacks mCallbacks;

    ActionBarDrawerToggle mDrawerToggle;
    DrawerLayout.DrawerListener mDrawerListener;

    DrawerLayout mDrawerLayout;
    ListView mDrawerListView;
    View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onOptionsItemSelected see the action-bar home button.
        setHasOptionsMenu(true);

        selectItem(MainActivity.EPosition.HOME.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        // The drawer slides over the content, so it needs its own background.
        mDrawerListView.setBackgroundColor(Color.WHITE);

        List<String> labels = new ArrayList<String>();
        for (MainActivity.EPosition ePosition : MainActivity.EPosition.values()) {
            labels.add(getLabel(ePosition));
        }
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1, labels));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    String getLabel(MainActivity.EPosition ePosition) {
        switch (ePosition) {
            case HOME:
                return "Home";
            case PROFILE:
                return "Profile";
            case CF:
                return "Conditions";
            case GUIDE:
                return "Guidelines";
            case CONNECT:
                return "Connect";
            case NOMINATE:
                return "Nominate";
            case FAQ:
                return "FAQ";
            case ABOUT:
                return "About";
            case FEEDBACK:
                return "Feedback";
            case SIGN_OUT:
                return "Sign out";
        }
        return ePosition.name();
    }

    /**
     * @param fragmentId   id of this fragment in the host layout (its view carries that id)
     * @param drawerLayout the layout this fragment's view is the start drawer of
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Content descriptions 0: no text is set for the open and closed states.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, 0, 0);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // The indicator is synced once the layout has restored the drawer state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    /**
     * The listener gets the drawer's events in addition to the toggle. A later call replaces the
     * earlier listener. Call after setUp.
     */
    public void setDrawerListener(DrawerLayout.DrawerListener listener) {
        if (mDrawerListener != null) {
            mDrawerLayout.removeDrawerListener(mDrawerListener);
        }
        mDrawerListener = listener;
        mDrawerLayout.addDrawerListener(listener);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Closes the drawer and tells the host. Called from onCreate, before setUp, for Home.
     */
    void selectItem(int position) {
        closeDrawer();
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}

/*
 * Shows the rewards catalog as a ViewPager with one RewardsFragment page per category. Categories
 * are fetched once through Lorvotix in onCreate. setUpAdapter builds the pager from them:
 * onCreateView calls it if the categories are already held, and otherwise the load callback does.
 * Layouts with a page indicator link it to the pager, while layouts without one get a side-panel
 * list of category names whose taps call goToPage. The nested CategoryAdapter drops categories
 * that have no rewards and tracks an event each time it creates a page.
 */
package com.lorvotix.components;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvotix.AsyncResult;
import com.lorvotix.Lorvotix;
import com.lorvotix.RemoteCollection;
import com.lorvotix.Tracker;
import com.lorvotix.model.Category;
import com.lorvotix.model.LorvotixError;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A fragment showing the rewards catalog, one page per category.
 */
public class RewardsCatalogContainerFragment extends SherlockFragment implements MainFragment {
    /**
     * Null until the load callback stores it. It stays on the instance, so a recreated view reuses
     * the categories without another fetch.
     */
    private Category[] mCategories;
    private ViewPager mPager;
    private View mRootView;

    public RewardsCatalogContainerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the fetch only when nothing is held yet.
        if (mCategories == null) loadRewardsCategory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(
                Resources.fromStr(getActivity(),"layout.gm__main"), container, false);

        // When offline, the bare layout is returned and the adapter is not set up, even if
        // categories are held.
        if(! ((LorvotixView) getActivity()).netCheckin()) {
            ((LorvotixView) getActivity()).showError(LorvotixView.ERROR_NO_DATACONNECTION, LorvotixView.TAG_PROFILE);
            return mRootView;
        }

        if (mCategories != null) setUpAdapter();

        return mRootView;
    }

    private void setUpAdapter() {
        SherlockFragmentActivity activity = getSherlockActivity();
        // Returns early once the fragment is detached, a state the load callback can reach after
        // the fragment leaves its activity.
        if (activity == null) return;

        View v = mRootView.findViewById(Resources.fromStr(activity, "id.loadingView"));
        if (v != null) v.setVisibility(View.GONE);

        v = mRootView.findViewById(Resources.fromStr(activity, "id.rewards_catalog"));
        if (v != null) v.setVisibility(View.VISIBLE);

        mPager = (ViewPager) mRootView.findViewById(Resources.fromStr(activity,"id.pager"));

        //setup the category adapter
        CategoryAdapter categoryAdapter =
                new CategoryAdapter(this.getChildFragmentManager(), activity, mCategories);
        // Assigned after construction; getItem skips tracking while this field is null.
        categoryAdapter.tracker = Lorvotix.getInstance().getTracker();
        mPager.setAdapter(categoryAdapter);
        mPager.setCurrentItem(0);

        // Gap between pages, in pixels.
        mPager.setPageMargin(10);

        //setup the indicator
        final PageIndicator indicator = (PageIndicator)mRootView.findViewById(Resources.fromStr(activity, "id.indicator"));
        if (indicator != null) {
            indicator.setViewPager(mPager);
            indicator.setCurrentItem(0);
        } else {
            // no indicator in this layout: list the categories in the side panel instead
            ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<Object>(activity,
                    Resources.fromStr(activity, "layout.gm__side_panel_tab_title"),
                    Resources.fromStr(activity, "id.title_text"),
                    categoryAdapter.getCategoriesNames());

            ListView lv = new ListView(activity);
            lv.setAdapter(arrayAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int pos,
                                        long id) {
                    goToPage(pos);
                }
            });

            FrameLayout sidePanel = (FrameLayout) mRootView.findViewById(Resources.fromStr(activity,"id.category_container"));
            if (sidePanel != null) {
                // Cleared first so that running setup again does not stack a second list.
                sidePanel.removeAllViews();
                sidePanel.addView(lv);
            }
        }
    }

    private void loadRewardsCategory() {
        Lorvotix lorvotix = Lorvotix.getInstance();
        // new Handler() binds to the calling thread's looper, which is the main thread in
        // onCreate.
        lorvotix.loadCategory(new Handler(),
                new AsyncResult<RemoteCollection<Category>>() {
                    @Override
                    public void getResult(RemoteCollection<Category> result) {

                        // A null result is ignored, which leaves the loading view shown.
                        if (result != null) {
                            mCategories = result.getCollection();
                            setUpAdapter();
                        }
                    }

                    @Override
                    public void getError(LorvotixError error) {
                        Log.d("Lorvotix",
                                String.format("Got an error: %s", error.getMessage()));
                        // An error that arrives after the fragment is detached is dropped.
                        if (getActivity() == null) return;
                        ((LorvotixView) getActivity()).showError(LorvotixView.ERROR_SOMETHING_WRONG, LorvotixView.TAG_CATEGORY);
                    }
                });
    }

    private static class CategoryAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds only the categories that have at least one reward, in their original order.
         */
        private Category[] categories = new Category[0];
        private Tracker tracker;

        public CategoryAdapter(FragmentManager fm,
                               Context context,
                               Category[] categories) {
            super(fm);

            // For example, categories with 3, 0 and 5 rewards give two pages.
            ArrayList<Category> nonZeroCategory = new ArrayList<Category>(categories.length);
            for (Category category : categories)
                if (category.getRewards().length > 0)
                    nonZeroCategory.add(category);

            this.categories = nonZeroCategory.toArray(new Category[0]);
        }

        public String[] getCategoriesNames() {
            String[] cat = new String[categories.length];
            for (int i = 0; i < categories.length; i++)
                cat[i] = categories[i].getName();
            return cat;
        }

        @Override
        public Fragment getItem(int i) {
            // Runs whenever the pager creates a page fragment. A state pager adapter can recreate
            // a page it has dropped, so the event may repeat for one category.
            if (tracker != null) {
                HashMap<String, Object> object = new HashMap<String,Object>();
                object.put("category", categories[i]);
                tracker.track("Android - View category", object);
            }
            return RewardsFragment.newInstance(categories[i]);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate every page whenever the adapter reports a
            // data change.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Locale.ENGLISH keeps the case mapping independent of the device locale.
            return categories[position].getName().toUpperCase(Locale.ENGLISH);
        }

        @Override
        public int getCount() {
            return categories.length;
        }
    }

    @Override
    public void goToPage(int page) {
        // mPager is assigned only in setUpAdapter, so this needs setup to have run.
        mPager.setCurrentItem(page);
    }
}

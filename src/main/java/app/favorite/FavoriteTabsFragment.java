/*
 * Hosts the favorites screen as the view of FavoriteTabsPresenter, with a toolbar, a two-tab pager
 * for the product and store fragments, a sort button and a progress overlay. onCreate builds the
 * presenter and picks the starting tab from the arguments. onCreateView then runs start, which
 * binds the toolbar, views and sort button and syncs the locally stored follow list before the
 * pager is set up. The sort button and page changes broadcast the set-sort action that the child
 * fragments' receivers act on.
 */
package app.favorite;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.teltatro.alley.AlleyApplication;
import com.teltatro.alley.R;
import com.teltatro.alley.data.AllItem;

import analytics.EventTracker;
import app.fragments.BaseFragment;
import util.CallerTag;
import util.Logger;

import java.util.ArrayList;

public class FavoriteTabsFragment extends BaseFragment implements FavoriteTabsView {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView sortButton;
    private LinearLayout progressView;
    private String[] tabTitles;
    private FavoriteTabsPresenter presenter;
    /**
     * Set in onCreate and read once by setupViewPager.
     */
    private int initialTabIndex = 0;

    private FragmentPagerAdapter createPagerAdapter() {
        return new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is products and 1 is stores; any other position also gets a product
                // fragment.
                switch (position) {
                    case 0: return FavoriteProductFragment.newInstance();
                    case 1: return FavoriteStoreFragment.newInstance();
                    default: return FavoriteProductFragment.newInstance();
                }
            }

            @Override
            public int getCount() { return tabTitles.length; }

            @Override
            public CharSequence getPageTitle(int position) { return tabTitles[position]; }
        };
    }

    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Leaving a page ends sort mode in the presenter. Each selection also logs a view
                // event and a content-type event.
                presenter.onPageChanged(position);
                trackTabView(position);
                trackTabClick(position);
            }

            @Override
            public void onPageScrollStateChanged(int position) {}
        };
    }

    private void trackTabView(int position) {
        if (position == 0) {
            // Position 0 logs the product label; every other position logs the store label.
            EventTracker.logLegacyEventB(getActivity(), "蒐藏_商品");
        } else {
            EventTracker.logLegacyEventB(getActivity(), "蒐藏_店家");
        }
    }

    private void trackTabClick(int position) {
        String itemTitle = position == 0 ? "蒐藏_商品" : "蒐藏_店家";
        EventTracker.logSelectContentType(itemTitle);
    }

    @Override
    public void bindViews() {
        tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.view_pager);
        sortButton = rootView.findViewById(R.id.sort_button);
        progressView = rootView.findViewById(R.id.progress_view);
        tabTitles = getResources().getStringArray(R.array.follow_list_titles);

        // Treats the TabLayout's first child as the LinearLayout tab strip and puts a 4-by-1
        // divider, padded by 30, between the tabs.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(getResources().getColor(R.color.search_line));
        divider.setSize(4, 1);
        tabStrip.setDividerDrawable(divider);
        tabStrip.setDividerPadding(30);
    }

    @Override
    public void bindSortClick() {
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { presenter.onSortButtonClick(); }
        });
    }

    @Override
    public void sendManualSort() {
        // An implicit broadcast on the activity. FavoriteProductFragment's receiver toggles its
        // presenter's sort mode when it arrives.
        getActivity().sendBroadcast(new Intent("action_broadcast_set_sort"));
        EventTracker.logSelectContentType("蒐藏_手動排序");
    }

    @Override
    public void showDoneLabel() {
        sortButton.setText(getString(R.string.menu_finish));
    }

    @Override
    public void showManualSortLabel() {
        sortButton.setText(getString(R.string.text_manual_sorting));
    }

    @Override
    public void setupViewPager() {
        // Called from network callbacks, which may arrive after the fragment is detached.
        if (!isAdded()) return;
        Logger.log(tag, CallerTag.get() + "mViewPager");
        viewPager.setAdapter(createPagerAdapter());
        // With two pages, a limit of 2 keeps both children's views alive, so each child's receiver
        // stays registered while the other tab is shown.
        viewPager.setOffscreenPageLimit(2);
        // The current item is set before the listener is added, so choosing the starting tab fires
        // no page-change callback and no analytics.
        viewPager.setCurrentItem(initialTabIndex);
        viewPager.addOnPageChangeListener(createPageChangeListener());
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void showFavoriteItems(ArrayList<AllItem> items) {
        // Stores the fetched items on the Application instance when the activity is still
        // attached.
        if (activity != null && activity.getApplication() != null) {
            ((AlleyApplication) activity.getApplication()).setAllItems(items);
        }
    }

    @Override
    public void setupToolbar() {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            TextView title = rootView.findViewById(R.id.toolbar_title);
            // Requires arguments holding "extra_given_title"; getArguments() is not null-checked
            // here.
            title.setText(getArguments().getString("extra_given_title"));
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.follow_fragment, container, false);
        // start looks up views under rootView, so it must follow the inflate.
        presenter.start();
        // Logs the product tab's view even when initialTabIndex selects the store tab.
        trackTabView(0);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new FavoriteTabsPresenter(this);
        // Without arguments the default index 0, the product tab, stays. A missing favorite_type
        // counts as 1, which is also the product tab.
        if (getArguments() != null) {
            // favorite_type 1 opens the product tab, any other value the store tab
            int type = getArguments().getInt("favorite_type", 1);
            initialTabIndex = type == 1 ? 0 : 1;
        }
    }

    @Override
    public void onPause() { super.onPause(); }

    @Override
    public void showProgress() { progressView.setVisibility(View.VISIBLE); }

    @Override
    public void hideProgress() { progressView.setVisibility(View.GONE); }
}

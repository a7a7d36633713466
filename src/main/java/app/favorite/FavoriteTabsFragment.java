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
import androidx.fragment.app.o_2;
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

/**
 * Host of the two favorites tabs, products and stores. The sort button flips a shared sort mode
 * that reaches the product list through the action_broadcast_set_sort broadcast.
 */
public class FavoriteTabsFragment extends BaseFragment implements FavoriteTabsView {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView sortButton;
    private LinearLayout progressView4;
    private String[] tabTitles;
    private FavoriteTabsPresenter presenter;
    private int initialTabIndex = 0;

    /**
     * Page count follows tabTitles, so bindViews must run before this adapter is attached.
     * Position 0 is products and 1 is stores; any other position also gets a product page.
     */
    private o_2 createPagerAdapter() {
        return new o_2(F0()) {
            @Override
            public Fragment t(int position) {
                switch (position) {
                    case 0: return FavoriteProductFragment.newInstance();
                    case 1: return FavoriteStoreFragment.newInstance();
                    default: return FavoriteProductFragment.newInstance();
                }
            }

            @Override
            public int d() { return tabTitles.length; }

            @Override
            public CharSequence f(int position) { return tabTitles[position]; }
        };
    }

    private ViewPager.j_2 createPageChangeListener() {
        return new ViewPager.j_2() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void c(int position) {
                presenter.onPageChanged(position);
                trackTabView(position);
                trackTabClick(position);
            }

            @Override
            public void b(int position) {}
        };
    }

    /**
     * Position 0 logs the product-tab event and every other position logs the store-tab event;
     * trackTabClick uses the same two names.
     */
    private void trackTabView(int position) {
        if (position == 0) {
            EventTracker.logLegacyEventB(z0(), "蒐藏_商品");
        } else {
            EventTracker.logLegacyEventB(z0(), "蒐藏_店家");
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
        progressView4 = rootView.findViewById(R.id.progress_view);
        tabTitles = Z0().getStringArray(R.array.follow_list_titles);

        // Assumes the TabLayout's first child is a LinearLayout holding the tabs; the cast throws
        // otherwise.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(Z0().getColor(R.color.search_line));
        // These sizes are raw pixels: a divider 4 px wide, inset 30 px at each end.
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
        // FavoriteProductFragment also receives this and toggles its own sort mode on every
        // broadcast, so each call here flips that mode once.
        z0().sendBroadcast(new Intent("action_broadcast_set_sort"));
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
        if (!n1()) return;
        Logger.log(tag, CallerTag.get() + "mViewPager");
        viewPager.setAdapter(createPagerAdapter());
        // With only two tabs, a limit of 2 keeps both pages retained instead of rebuilding one on
        // every switch.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(initialTabIndex);
        viewPager.c(createPageChangeListener());
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void showFavoriteItems(ArrayList<AllItem> items) {
        // Items are dropped when no host activity or application is available.
        if (activity != null && activity.getApplication() != null) {
            ((AlleyApplication) activity.getApplication()).setAllItems(items);
        }
    }

    @Override
    public void setupToolbar() {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        activity.c0(toolbar);
        androidx.appcompat.app.a_2 actionBar = activity.S();
        if (actionBar != null) {
            actionBar.v(false);
            TextView title = rootView.findViewById(R.id.toolbar_title);
            title.setText(E0().getString("extra_given_title"));
        }
        Q2(true);
    }

    @Override
    public View K1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.follow_fragment, container, false);
        // start2 looks up views under rootView, so it must follow the inflate.
        presenter.start2();
        trackTabView(0);
        return rootView;
    }

    @Override
    public void G1(Bundle savedInstanceState) {
        super.G1(savedInstanceState);
        presenter = new FavoriteTabsPresenter(this);
        // Without E0() the default index 0, the product tab, stays. A missing favorite_type counts
        // as 1, which is also the product tab.
        if (E0() != null) {
            // favorite_type 1 opens the product tab, any other value the store tab
            int type = E0().getInt("favorite_type", 1);
            initialTabIndex = type == 1 ? 0 : 1;
        }
    }

    @Override
    public void W1() { super.W1(); }

    @Override
    public void showProgress() { progressView4.setVisibility(View.VISIBLE); }

    @Override
    public void hideProgress() { progressView4.setVisibility(View.GONE); }
}

package app.favorite;

import com.teltatro.alley.data.AllItem;

import java.util.ArrayList;

import mvp.BaseView;

/**
 * Screen operations driven by FavoriteTabsPresenter; start calls setupToolbar, bindViews and
 * bindSortClick in that order.
 */
public interface FavoriteTabsView extends BaseView<Object> {
    void bindViews();

    void bindSortClick();

    void sendManualSort();

    void showDoneLabel();

    void showManualSortLabel();

    void setupViewPager();

    void showFavoriteItems(ArrayList<AllItem> items);

    void setupToolbar();

    void showProgress();

    void hideProgress();
}

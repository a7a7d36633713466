/*
 * Declares the operations of a favorite-store screen, matching FavoriteProductView with store
 * types in place of product types: setup, list display, removal, error dialogs, loading state,
 * receiver registration and sort-mode drag control.
 */
package app.favorite;

import android.content.Context;

import com.teltatro.alley.data.FavoriteStore;

import java.util.List;

import mvp.BaseView;

public interface FavoriteStoreView extends BaseView<Object> {
    void setupRecycler();

    void showEmpty();

    void setupButtons();

    void showStoreList(List<FavoriteStore.StoreInfo> storeInfos);

    void removeStore(String storeId);

    void registerReceiver();

    void showError(String status, String message);

    void showStore(FavoriteStore result);

    void addStore(String storeId);

    void hideLoading();

    void navigateBack();

    Context getViewContext();

    void clearList();

    void refreshList();

    List<FavoriteStore.StoreInfo> getStoreInfos();

    void navigateHome();

    void unregisterReceiver();

    void showNoItemText();

    void showLoading();

    void hidePrompt();

    void setSwipeEnabled(boolean swipeEnabled);

    void setupSwipe();
}

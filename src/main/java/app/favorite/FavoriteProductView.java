/*
 * Declares the calls FavoriteProductPresenter makes on its screen: one-time setup steps invoked
 * from start, plus display and update calls made from network callbacks and from sort-mode
 * toggling.
 */
package app.favorite;

import android.content.Context;

import com.teltatro.alley.data.FavoriteProduct;

import java.util.ArrayList;
import java.util.List;

import mvp.BaseView;

public interface FavoriteProductView extends BaseView<Object> {
    /**
     * Must return the list in its on-screen order, because the presenter uploads it as the sort
     * order.
     */
    ArrayList<FavoriteProduct.ProductInfo> getProductInfos();

    void setupSwipe();

    void setupRecycler();

    void showEmpty();

    void setupButtons();

    void showProductList(List<FavoriteProduct.ProductInfo> productInfos);

    void removeProduct(String productId);

    void registerReceiver();

    void showError(String status, String message);

    Context getViewContext();

    void showProduct(FavoriteProduct result);

    void addProduct(String productId);

    void hideLoading();

    void navigateBack();

    void clearList();

    void navigateHome();

    void unregisterReceiver();

    void showNoItemText();

    void showLoading();

    void refreshList();

    void hidePrompt();

    void setSwipeEnabled(boolean swipeEnabled);
}

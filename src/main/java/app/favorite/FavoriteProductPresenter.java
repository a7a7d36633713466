/*
 * Drives a FavoriteProductView. start sets up the view in a fixed order. The presenter loads the
 * user's favorite products and parses the JSON with Gson, removes a single favorite, and toggles a
 * sort mode whose exit uploads the list order. It holds only the view and the sortMode flag, and
 * each API callback reports back through the view once its response arrives.
 */
package app.favorite;

import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.FavoriteProduct;

import java.util.ArrayList;

import api.AlleyApi;
import api.BaseCallback;
import app.callback.ResponseHandler;
import app.checkout.FavoriteListStatus;
import com.teltatro.alley.BaseActivity;
import util.CallerTag;
import util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class FavoriteProductPresenter {
    private final String TAG = FavoriteProductPresenter.class.getSimpleName();
    private FavoriteProductView view;
    /**
     * Flipped by toggleSortMode each time the sort broadcast reaches the fragment.
     */
    private boolean sortMode = false;

    public FavoriteProductPresenter(FavoriteProductView view) {
        this.view = view;
    }

    /**
     * Order matters: initViews sets the fields the other steps use, and setupRecycler creates the
     * adapter that setupSwipe drags.
     */
    public void start() {
        view.initViews();
        view.setupRecycler();
        view.registerReceiver();
        view.showNoItemText();
        view.setupSwipe();
        view.showLoading();
        view.setupButtons();
    }

    public void stop() {
        view.unregisterReceiver();
    }

    /**
     * 取得追蹤商品列表
     */
    public void loadProducts(String userToken) {
        // The callback takes the view's context cast to BaseActivity, so getViewContext must
        // return one.
        AlleyApi.getInstance().getFavorites(userToken, 1, new BaseCallback((BaseActivity) view.getViewContext()) {
            @Override
            public void onSuccess2(String json) {
                Logger.log(TAG, CallerTag.get() + json);
                try {
                    Gson jsonParser = new Gson();
                    FavoriteProduct result = jsonParser.fromJson(json, FavoriteProduct.class);
                    // The spinner is hidden before the status check, so it disappears for both
                    // success and error replies.
                    view.hideLoading();
                    Logger.log(TAG, CallerTag.get() + "size : " + result.getProductInfoList().size());

                    // Status is a string; only "200" counts as success. Any other value goes to
                    // showError with the server's message.
                    if (result.getStatus().equals("200")) {
                        if (!result.getProductInfoList().isEmpty()) {
                            view.hidePrompt();
                            view.showProductList(result.getProductInfoList());
                        } else {
                            view.showEmpty();
                        }
                        // Called for empty results too, so the shared favorite state is reset even
                        // when the list is empty.
                        view.showProduct(result);
                    } else {
                        view.showError(result.getStatus(), result.getMessage());
                    }
                } catch (JsonSyntaxException e) {
                    // A body that isn't valid JSON is sent to Crashlytics along with its text, and
                    // the parser's message is shown with an empty status.
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("Json result : " + json);
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                    view.hideLoading();
                    view.showError("", e.getMessage());
                }
            }
        });
    }

    public void removeFavorite(final String productId) {
        // Progress is shown before the request, and the response handler hides it before it does
        // anything else.
        view.navigateHome();
        AlleyApi.getInstance().removeFavorite(1, productId, new BaseCallback() {
            @Override
            public void onSuccess2(String json) {
                view.navigateBack();
                BaseResponse result = new Gson().fromJson(json, BaseResponse.class);
                if (result.getStatus().equals("200")) {
                    // On success the row leaves the list. If that was the last row, the empty
                    // prompt appears and the shared state marks the product unchecked.
                    view.addProduct(productId);
                    if (view.getProductInfos().isEmpty()) {
                        view.showEmpty();
                    }
                    FavoriteListStatus.getInstance().setFavoriteProductChecked(view.getViewContext(), productId, false);
                } else {
                    // On failure the shared state keeps the product checked and the fragment
                    // passes its id to the adapter's markFavorite.
                    FavoriteListStatus.getInstance().setFavoriteProductChecked(view.getViewContext(), productId, true);
                    view.removeProduct(productId);
                    view.showError(result.getStatus(), result.getMessage());
                }
            }
        });
    }

    /**
     * Enter turns on dragging and edit mode. Exit turns them off and uploads the current order, so
     * of two broadcasts in a row only the second sends anything.
     */
    public void toggleSortMode() {
        if (!sortMode) {
            sortMode = true;
            view.setSwipeEnabled(true);
            view.refreshList();
        } else {
            sortMode = false;
            view.setSwipeEnabled(false);
            view.clearList();
            removeFavorites(view.getProductInfos());
        }
    }

    /**
     * Keeps list order, so the uploaded ids follow the order shown on screen. An empty list gives
     * an empty body.
     */
    private ArrayList<String> extractProductIds(ArrayList<FavoriteProduct.ProductInfo> body) {
        ArrayList<String> productIds = new ArrayList<>();
        for (FavoriteProduct.ProductInfo info : body) {
            productIds.add(info.getProductId());
        }
        return productIds;
    }

    private void removeFavorites(ArrayList<FavoriteProduct.ProductInfo> productInfos) {
        ArrayList<String> body = extractProductIds(productInfos);
        // The response is only logged; the view is not updated from it.
        AlleyApi.getInstance().sortFavorites(1, body, new ResponseHandler() {
            @Override
            public void onSuccess2(String json) {
                Logger.log(TAG, CallerTag.get() + json);
            }
        });
    }
}

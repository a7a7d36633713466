/*
 * Loads, removes and reorders favorite stores through AlleyApi and pushes each result to a
 * FavoriteStoreView. initView fixes the setup order. loadFavorites and removeFavorite parse JSON
 * responses and branch on status "200". toggleEditMode switches between drag mode and sending the
 * new store order.
 */
package app.favorite;

import api.AlleyApi;
import api.BaseCallback;
import app.callback.ResponseHandler;
import app.checkout.FavoriteListStatus;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.FavoriteStore;
import json.JsonParser;
import util.CallerTag;
import util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FavoriteStorePresenter {
  private final String TAG = FavoriteStorePresenter.class.getSimpleName();
  private FavoriteStoreView view;
  /**
   * Starts false, so the first set-sort broadcast enters edit mode and the second leaves it.
   */
  private boolean editMode = false;

  public FavoriteStorePresenter(FavoriteStoreView view) {
    this.view = view;
  }

  /**
   * Sends the ids in list order; the response is only logged, and the view is never updated on
   * either outcome.
   */
  private void syncStores(List<FavoriteStore.StoreInfo> stores) {
    final ArrayList<String> storeIds = extractStoreIds(stores);

    AlleyApi alleyApi = AlleyApi.getInstance();
    alleyApi.syncFavoriteStores(0, storeIds,
        new ResponseHandler() {
          @Override
          public void onSuccess2(String response) {
            Logger.log(TAG, CallerTag.get() + response);
          }
        });
  }

  /**
   * Keeps list order; for example, stores A, B, C give ["A","B","C"], and an empty list gives an
   * empty one.
   */
  private ArrayList<String> extractStoreIds(List<FavoriteStore.StoreInfo> stores) {
    final ArrayList<String> storeIds = new ArrayList<>();
    for (FavoriteStore.StoreInfo storeInfo : stores) {
      storeIds.add(storeInfo.getStoreId());
    }

    return storeIds;
  }

  public void loadFavorites(String city) {
    AlleyApi alleyApi = AlleyApi.getInstance();
    BaseCallback favoriteListCallback =
        new BaseCallback(
            (BaseActivity)view.getViewContext()) {

          @Override
          public void onSuccess2(String response) {
            Logger.log(TAG, CallerTag.get() + response);

            FavoriteStore favoriteStore =
                new JsonParser().fromJson(response, FavoriteStore.class);

            view.hideLoading();

            // Any other status, such as "500", shows an error dialog instead of the list; loading
            // is hidden in both cases.
            if (favoriteStore.getStatus().equals("200")) {
              if (favoriteStore.getStoreInfoList().isEmpty()) {
                view.showEmpty();
              } else {
                view.hidePrompt();

                view.showStoreList(favoriteStore.getStoreInfoList());
              }

              view.showStore(favoriteStore);
            } else {
              view.showError(favoriteStore.getStatus(),
                  favoriteStore.getMessage());
            }
          }
        };

    alleyApi.fetchStoreInfo(city, 0, favoriteListCallback);

  }

  public void removeFavorite(final String id) {
    // Progress is shown before the request and hidden by navigateBack as the first step of the
    // callback.
    view.navigateHome();

    AlleyApi alleyApi = AlleyApi.getInstance();
    alleyApi.removeFavorite(0, id, new BaseCallback((BaseActivity)view.getViewContext()) {
      @Override
      public void onSuccess2(String response) {
        view.navigateBack();

        BaseResponse baseResponse =
            new JsonParser().fromJson(response, BaseResponse.class);

        if (baseResponse.getStatus().equals("200")) {

          // On success the row is dropped and its checked state set to false; on failure the state
          // is set back to true and the row is marked again.
          view.addStore(id);

          FavoriteListStatus.getInstance().setStoreProductChecked(
              view.getViewContext(), id, false);

          
          // Checked after the removal, so deleting the last store shows the empty prompt.
          if (view.getStoreInfos().isEmpty()) {
            view.showEmpty();
          }
        } else {
          FavoriteListStatus.getInstance().setStoreProductChecked(
              view.getViewContext(), id, true);
          view.showError(baseResponse.getStatus(), baseResponse.getMessage());

          view.removeStore(id);
        }
      }
    });
  }

  public void toggleEditMode() {
    if (editMode == false) {
      editMode = true;

      view.setSwipeEnabled(true);
      view.refreshList();
    } else {
      editMode = false;
      view.setSwipeEnabled(false);

      view.clearList();
      // Leaving edit mode sends the new store order.
      syncStores(view.getStoreInfos());
    }
  }

  /**
   * Order matters: views are found first, setupRecycler creates the adapter before the receiver
   * can use it, and setupSwipe attaches to the configured recycler.
   */
  public void initView() {
    view.initViews();
    view.setupRecycler();
    view.registerReceiver();
    view.showNoItemText();
    view.setupSwipe();
    view.showLoading();
    view.setupButtons();
  }

  public void release() {
    view.unregisterReceiver();
  }
}

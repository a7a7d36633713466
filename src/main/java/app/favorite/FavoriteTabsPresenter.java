/*
 * Drives the favorites tabs screen. start reads the product ids saved in the local follow table,
 * uploads them, and clears the table in the background once the server accepts them. It then sets
 * up the pager and fetches all items for the Application. A sortMode flag mirrors the sort
 * button's state and is dropped on a page change.
 */
package app.favorite;

import android.database.Cursor;

import com.google.gson.Gson;
import com.teltatro.alley.data.AllItemResponse;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.DBManger;
import com.teltatro.alley.data.Product;

import api.AlleyApi;
import app.callback.ResponseHandler;
import util.CallerTag;
import util.Logger;

import java.util.ArrayList;

public class FavoriteTabsPresenter {
    private FavoriteTabsView view;
    private final String TAG = FavoriteTabsPresenter.class.getSimpleName();
    private boolean sortMode = false;

    public FavoriteTabsPresenter(FavoriteTabsView view) {
        this.view = view;
    }

    private void uploadFollowList(ArrayList<String> body) {
        view.showProgress();
        AlleyApi.getInstance().uploadFollowList(body, new ResponseHandler() {
            @Override
            public void onSuccess2(String json) {
                view.hideProgress();
                Gson parser = new Gson();
                BaseResponse result = parser.fromJson(json, BaseResponse.class);
                if (result.getStatus().equals("200")) {
                    // The local table is cleared on a separate thread, and only after a "200"
                    // reply, so a failed upload keeps the ids for the next try.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DBManger.instance().clearFollow();
                        }
                    }).start();
                }
                Logger.log(TAG, CallerTag.get() + "callApiToUploadDB : " + json);
                // The pager is set up and items are fetched whatever the upload status was.
                view.setupViewPager();
                loadFollowItems();
            }
        });
    }

    private void loadFollowItems() {
        AlleyApi.getInstance().getAllItems("", "", "", new ResponseHandler() {
            @Override
            public void onSuccess2(String json) {
                Gson parser = new Gson();
                AllItemResponse category = parser.fromJson(json, AllItemResponse.class);
                if (category != null && category.getStatus().equals("200")) {
                    if (category.getItems() != null && !category.getItems().isEmpty()) {
                        view.showFavoriteItems(category.getItems());
                    }
                }
            }
        });
    }

    private void loadLocalFollowList() {
        ArrayList<String> body = new ArrayList<>();
        Cursor cursor = DBManger.instance().getFollowListCursor();
        // A null cursor sets up the pager right away. Otherwise each row's product id is collected
        // in cursor order and the cursor is closed before the upload.
        if (cursor != null) {
            int itemcount = cursor.getCount();
            Logger.log(TAG, CallerTag.get() + "count : " + itemcount);
            for (int i = 0; i < itemcount; i++) {
                cursor.moveToPosition(i);
                body.add(new Product(cursor).getProductId());
            }
            cursor.close();
            if (!body.isEmpty()) {
                uploadFollowList(body);
            }
        } else {
            view.setupViewPager();
        }
    }

    public void start() {
        view.setupToolbar();
        view.bindViews();
        view.bindSortClick();
        loadLocalFollowList();
    }

    public void onPageChanged(int position) {
        // Switching tabs while sorting leaves sort mode and sends the broadcast once, so the list
        // being sorted uploads its order.
        if (sortMode) {
            sortMode = false;
            view.showManualSortLabel();
            view.sendManualSort();
        }
    }

    public void onSortButtonClick() {
        if (!sortMode) {
            sortMode = true;
            view.showDoneLabel();
        } else {
            sortMode = false;
            view.showManualSortLabel();
        }
        // Broadcasts on every click; the product list's receiver toggles its own mode, so it flips
        // along with this flag.
        view.sendManualSort();
    }
}

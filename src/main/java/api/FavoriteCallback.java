/*
 * Handles the server reply to a favorite toggle for a product or a store. onSuccess parses the
 * reply into a BaseResponse and reads the listener's current favorite state. On a non-200 status
 * it restores that state and toasts a failure message. On status 200 it records the opposite of
 * that state in the shared FavoriteListStatus singleton. In both cases it then broadcasts a
 * favorite change carrying the item id and the state read before the update.
 */
package api;

import app.checkout.Broadcasts;
import app.checkout.FavoriteListStatus;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.BaseResponse;
import json.JsonParser;
import util.AppUtils;
import util.CallerTag;
import util.Logger;

public class FavoriteCallback extends BaseCallback {

    private String tag = FavoriteCallback.class.getSimpleName();

    private FavoriteListener listener;
    private BaseActivity hostActivity;

    /**
     * Lets the callback read and restore the UI's favorite flag and get the item's id.
     */
    public interface FavoriteListener {
        boolean isFavorite();
        void setFavorite(boolean value);
        String getId();
    }
    // 0 for a product favorite, 1 for a store favorite
    private int action;

    public FavoriteCallback(BaseActivity activity, int action ,FavoriteListener listener) {
        super(activity);
        this.action = action;
        this.listener = listener;
        this.hostActivity = activity;
    }

    @Override
    public void onSuccess(String responseBodyData) {
        BaseResponse resp = new JsonParser().fromJson(responseBodyData, BaseResponse.class);
        // cFav is read once, so one value drives the restore, the message, the stored flag and the
        // broadcast.
        final boolean cFav = listener.isFavorite();
        if (!resp.getStatus().equals("200")) {
            listener.setFavorite(cFav);
            // A true cFav picks the add-failure text and a false one picks the remove-failure
            // text.
            String string = cFav ?
                    hostActivity.getString(R.string.error_add_favorite_fail) :
                    hostActivity.getString(R.string.error_remove_favorite_fail);
            if (!hostActivity.isFinishing()) {
                AppUtils.showToast(hostActivity, string);
            }
        } else {
            if (action == 0){
                Logger.info(tag, CallerTag.get() + "currentStatus : " + cFav);
                FavoriteListStatus favoriteListStatus = FavoriteListStatus.getInstance();
                // The stored flag is the inverse of cFav: a product read as favorite is recorded
                // unchecked, and one read as not favorite is recorded checked.
                if (cFav) {
                    favoriteListStatus.setFavoriteProductChecked(hostActivity, listener.getId(), false);
                }
                else {
                    favoriteListStatus.setFavoriteProductChecked(hostActivity, listener.getId(), true);
                }
            }else if (action == 1){
                FavoriteListStatus favoriteListStatus = FavoriteListStatus.getInstance();
                if (cFav) {
                    favoriteListStatus.setStoreProductChecked(hostActivity, listener.getId(), false);
                }
                else {
                    favoriteListStatus.setStoreProductChecked(hostActivity, listener.getId(), true);
                }
            }
        }

        // This runs after both the failure and success branches. Action 0 broadcasts type 1 and
        // action 1 broadcasts type 0; any other action sends nothing.
        if (action == 0) {
            Broadcasts.sendFavoriteChanged(hostActivity, 1, listener.getId(), cFav);
        }else if (action == 1){
            Broadcasts.sendFavoriteChanged(hostActivity, 0, listener.getId(), cFav);
        }
    }

}

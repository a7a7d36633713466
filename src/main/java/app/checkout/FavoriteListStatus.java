/*
 * Keeps the checked state of favorite products and favorite stores as two JSON objects of id to
 * Boolean in app preferences, reached through one shared instance. Each query or update reads and
 * parses the whole stored object, and each update writes the whole object back, so nothing is
 * cached between calls. The reset methods replace a stored object with one that marks each id from
 * a fetched favorites list as checked.
 */
package app.checkout;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.teltatro.alley.data.FavoriteProduct;
import com.teltatro.alley.data.FavoriteStore;

import json.JsonParser;
import util.AppUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

public class FavoriteListStatus {

    private String tag = FavoriteListStatus.class.getSimpleName();
    private JsonParser gson;
    private Type mapType;

    private static final FavoriteListStatus instance = new FavoriteListStatus();

    private FavoriteListStatus() {
        gson = new JsonParser();
        // TypeToken keeps the generic HashMap<String, Boolean> type, so the parser builds that map
        // from the stored JSON.
        mapType = new TypeToken<HashMap<String, Boolean>>() {
        }.getType();

    }

    public static FavoriteListStatus getInstance() {
        return instance;
    }

    public void clearProductListStatus(Context context) {
        AppUtils.putString("pref_favorite_product_list_status", "{}", context);

    }

    public void clearStoreListStatus(Context context) {
        AppUtils.putString("pref_store_product_list_status", "{}", context);

    }

    /**
     * An id missing from the stored object counts as unchecked, and the "{}" default means nothing
     * is checked yet.
     */
    public boolean isFavoriteProductChecked(Context context, String productId) {
        String checkStatus = AppUtils.getString("pref_favorite_product_list_status", "{}", context);
        HashMap<String, Boolean> statusMap = gson.fromJson(checkStatus, mapType);
        return statusMap.get(productId) != null ? statusMap.get(productId) : false;
    }

    /**
     * Uses the same lookup as isFavoriteProductChecked, on the store preference key.
     */
    public boolean isStoreProductChecked(Context context, String storeId) {
        String checkStatus = AppUtils.getString("pref_store_product_list_status", "{}", context);
        HashMap<String, Boolean> statusMap = gson.fromJson(checkStatus, mapType);
        return statusMap.get(storeId) != null ? statusMap.get(storeId) : false;
    }

    /**
     * Stores false entries explicitly instead of removing the id; either way the check methods
     * then return false for it.
     */
    public void setFavoriteProductChecked(Context context, String productId, boolean check) {
        String checkStatus = AppUtils.getString("pref_favorite_product_list_status", "{}", context);
        HashMap<String, Boolean> statusMap = gson.fromJson(checkStatus, mapType);
        statusMap.put(productId, check);

        AppUtils.putString("pref_favorite_product_list_status", gson.toJson(statusMap), context);

    }

    public void setStoreProductChecked(Context context, String storeId, boolean check) {
        String checkStatus = AppUtils.getString("pref_store_product_list_status", "{}", context);
        HashMap<String, Boolean> statusMap = gson.fromJson(checkStatus, mapType);
        statusMap.put(storeId, check);

        AppUtils.putString("pref_store_product_list_status", gson.toJson(statusMap), context);

    }

    /**
     * Ids absent from favoriteProduct lose their entry and so read as unchecked. A duplicate id is
     * stored once. The clear call's "{}" is overwritten by the put below.
     */
    public void resetFavoriteProducts(Context context, FavoriteProduct favoriteProduct) {

        clearProductListStatus(context);

        HashMap<String, Boolean> newMap = new HashMap<>();
        for (FavoriteProduct.ProductInfo p : favoriteProduct.getProductInfoList()) {
            newMap.put(p.getProductId(), true);
        }

        AppUtils.putString("pref_favorite_product_list_status", gson.toJson(newMap), context);

        newMap.clear();

    }

    /**
     * Does the same as resetFavoriteProducts for store ids, on the store preference key.
     */
    public void resetFavoriteStores(Context context, FavoriteStore favoriteStore) {

        clearStoreListStatus(context);

        HashMap<String, Boolean> statusMap = new HashMap<>();
        for (FavoriteStore.StoreInfo p : favoriteStore.getStoreInfoList()) {
            statusMap.put(p.getStoreId(), true);
        }

        AppUtils.putString("pref_store_product_list_status", gson.toJson(statusMap), context);

        statusMap.clear();
    }

}

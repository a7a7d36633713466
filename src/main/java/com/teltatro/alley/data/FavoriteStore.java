package com.teltatro.alley.data;

import java.util.List;

/**
 * List of favorite stores, the store counterpart of FavoriteProduct. items has no initializer, so
 * it is null until populated.
 */
public class FavoriteStore extends BaseResponse {
    private List<StoreInfo> items;

    public List<StoreInfo> getStoreInfoList() {
        return items;
    }

    /**
     * storeStatus is "0" closed, "1" open or "3" removed; score is text.
     */
    public static class StoreInfo {
        private String storeId;
        private String name;
        private String image;
        private String storeStatus;
        private String score;
        private String district;
        /**
         * Starts as true for every entry; setFavorite changes it locally.
         */
        private boolean isFavorite = true;

        public String getStoreId() {
            return storeId;
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

        public String getStoreStatus() {
            return storeStatus;
        }

        public String getScore() {
            return score;
        }

        public String getDistrict() {
            return district;
        }

        public boolean isFavorite() {
            return isFavorite;
        }

        public void setFavorite(boolean favorite) {
            isFavorite = favorite;
        }
    }
}

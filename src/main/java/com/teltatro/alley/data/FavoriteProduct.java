/*
 * A response type whose items list holds favorite products. Each entry has string-typed prices,
 * quantity, rebate and image fields, plus gift products and a local favorite flag.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;
import java.util.List;

public class FavoriteProduct extends BaseResponse {
    /**
     * Exposed through getProductInfoList; it is null until filled, because this class never
     * assigns it.
     */
    private List<ProductInfo> items;

    public List<ProductInfo> getProductInfoList() {
        return items;
    }

    /**
     * Only isFavorite has a setter; every other field has just a getter here, so its values are
     * set from outside this class.
     */
    public static class ProductInfo {
        private ArrayList<GiftProduct> giftProduct;
        private String image;
        private String mediumImage;
        private String name;
        private String order;
        /**
         * Prices, quantity and rebates are kept as strings, so callers must parse them before any
         * arithmetic.
         */
        private String originPrice;
        private String productId;
        private String productStatus;
        private String quantity;
        private String rebatePercent;
        private String rebatePoint;
        private String salePrice;
        private String storename;
        /**
         * Starts true for every instance, so an entry counts as favorite until setFavorite(false)
         * is called.
         */
        private boolean isFavorite = true;

        public ArrayList<GiftProduct> getGiftProduct() {
            return giftProduct;
        }

        public String getImage() {
            return image;
        }

        public String getMediumImage() {
            return mediumImage;
        }

        public String getName() {
            return name;
        }

        public String getOrder() {
            return order;
        }

        public String getOriginPrice() {
            return originPrice;
        }

        public String getProductId() {
            return productId;
        }

        public String getProductStatus() {
            return productStatus;
        }

        public String getQuantity() {
            return quantity;
        }

        public String getRebatePercent() {
            return rebatePercent;
        }

        public String getRebatePoint() {
            return rebatePoint;
        }

        public String getSalePrice() {
            return salePrice;
        }

        public String getStorename() {
            return storename;
        }

        public boolean isFavorite() {
            return isFavorite;
        }

        public void setFavorite(boolean favorite) {
            isFavorite = favorite;
        }
    }
}

/*
 * Response holding a list of ContactOrder entries, each a serializable snapshot of an Order built
 * by copying selected fields plus a selection flag. ContactOrder has a single constructor taking
 * an Order, so each entry starts from one; salePrice goes through NumberUtils.parseInt while the
 * other copied fields stay as text. Selection is changed only through setSelected and
 * setUnSelected, and isAlleyPay reads an int flag.
 */
package com.teltatro.alley.data;

import java.io.Serializable;
import java.util.List;

import app.checkout.NumberUtils;

public class ContactOrderResponse extends BaseResponse implements Serializable {
    private List<ContactOrder> items;

    public List<ContactOrder> getItems() {
        return items;
    }

    public void setItems(List<ContactOrder> items) {
        this.items = items;
    }

    public static class ContactOrder implements Serializable {
        /**
         * Stored as an int; isAlleyPay treats exactly 1 as true and any other value, including the
         * default 0, as false, and the constructor never sets it.
         */
        private int alleyPay;
        private String cancelTime;
        private String createTime;
        private String orderQuantity;
        private String orderStatus;
        private String originImage;
        private String productName;
        private String productOrderId;
        private String redeemDate;
        private String redeemTime;
        private String returnTime;
        /**
         * Filled through NumberUtils.parseInt in the constructor, so its value for empty or
         * malformed price text is whatever that helper returns.
         */
        private int salePrice;
        private String storeName;
        /**
         * Package-private and false on creation; setSelected and setUnSelected assign a fixed
         * value instead of toggling, so repeated calls leave the same state.
         */
        boolean isSelected = false;

        /**
         * Copies ten fields from the order; cancelTime, returnTime and alleyPay are not copied and
         * stay null or 0 until set. A null order throws NullPointerException at the first getter
         * call.
         */
        public ContactOrder(Order order) {
            setProductOrderId(order.getProductOrderId());
            setStoreName(order.getStoreName());
            setProductName(order.getProductName());
            setOrderQuantity(order.getOrderQuantity());
            // The only field passed through a conversion before it is stored.
            setSalePrice(NumberUtils.parseInt(order.getSalePrice()));
            setCreateTime(order.getCreateTime());
            setRedeemTime(order.getRedeemTime());
            setRedeemDate(order.getRedeemDate());
            setOrderStatus(order.getOrderStatus());
            setOriginImage(order.getOriginImage());
        }

        public String getCancelTime() {
            return cancelTime;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getOrderQuantity() {
            return orderQuantity;
        }

        public String getOrderStatus() {
            return orderStatus;
        }

        public String getOriginImage() {
            return originImage;
        }

        public String getProductName() {
            return productName;
        }

        public String getProductOrderId() {
            return productOrderId;
        }

        public String getRedeemDate() {
            return redeemDate;
        }

        public String getRedeemTime() {
            return redeemTime;
        }

        public String getReturnTime() {
            return returnTime;
        }

        public int getSalePrice() {
            return salePrice;
        }

        public String getStoreName() {
            return storeName;
        }

        public boolean isAlleyPay() {
            return alleyPay == 1;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setCancelTime(String cancelTime) {
            this.cancelTime = cancelTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setOrderQuantity(String orderQuantity) {
            this.orderQuantity = orderQuantity;
        }

        public void setOrderStatus(String orderStatus) {
            this.orderStatus = orderStatus;
        }

        public void setOriginImage(String originImage) {
            this.originImage = originImage;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public void setProductOrderId(String productOrderId) {
            this.productOrderId = productOrderId;
        }

        public void setRedeemDate(String redeemDate) {
            this.redeemDate = redeemDate;
        }

        public void setRedeemTime(String redeemTime) {
            this.redeemTime = redeemTime;
        }

        public void setReturnTime(String returnTime) {
            this.returnTime = returnTime;
        }

        public void setSalePrice(int salePrice) {
            this.salePrice = salePrice;
        }

        public void setSelected() {
            isSelected = true;
        }

        public void setStoreName(String storeName) {
            this.storeName = storeName;
        }

        public void setUnSelected() {
            isSelected = false;
        }
    }
}

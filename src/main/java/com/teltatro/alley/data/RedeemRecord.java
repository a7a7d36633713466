/*
 * Serializable record of one redemption, holding a store id and name, an order code, a status and
 * two timestamps, all kept as plain strings with no parsing or validation.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

public class RedeemRecord implements Serializable {
    private String redeemStoreId;
    /**
     * Times are stored as the raw strings received, and no date format is enforced here.
     */
    private String redeemTime;
    /**
     * Free text: this class maps no status codes to meanings.
     */
    private String status;
    private String storeName;
    private String orderCode;
    private String createTime;

    public String getCreateTime() {
        return createTime;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getRedeemStoreId() {
        return redeemStoreId;
    }

    public String getRedeemTime() {
        return redeemTime;
    }

    public String getStatus() {
        return status;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setRedeemStoreId(String redeemStoreId) {
        this.redeemStoreId = redeemStoreId;
    }

    public void setRedeemTime(String redeemTime) {
        this.redeemTime = redeemTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
}

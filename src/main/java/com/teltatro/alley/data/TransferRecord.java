/*
 * Serializable record of one transfer: the count moved, the target phone, the store and product
 * names and the creation time, all stored as unvalidated strings.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

public class TransferRecord implements Serializable {
    /**
     * Kept as a string, so any numeric use needs parsing by the caller.
     */
    private String count;
    private String targetPhone;
    private String storeName;
    /**
     * Stored as received; no date format is checked or converted here.
     */
    private String createTime;
    private String productName;

    public String getCount() {
        return count;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getProductName() {
        return productName;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getTargetPhone() {
        return targetPhone;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setTargetPhone(String targetPhone) {
        this.targetPhone = targetPhone;
    }
}

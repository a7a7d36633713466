/*
 * Holds one detail line of a money record, naming the store, the product, the quantity and the
 * amount used, all kept as strings.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

public class MoneyRecordDetail implements Serializable {
    /**
     * quantity and useMoney are text, so arithmetic on them needs parsing first.
     */
    private String createTime, productName, quantity, storeName, useMoney;

    /**
     * These accessors are spelled Createtime with a lower-case t, unlike the createTime field they
     * read and write.
     */
    public String getCreatetime() {
        return createTime;
    }

    public void setCreatetime(String createTime) {
        this.createTime = createTime;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getUseMoney() {
        return useMoney;
    }

    public void setUseMoney(String useMoney) {
        this.useMoney = useMoney;
    }

}

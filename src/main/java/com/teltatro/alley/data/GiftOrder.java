/*
 * A serializable bean for a gift order's name, status and product order id, all plain strings with
 * one getter and one setter each, so Java serialization can write it whole.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

public class GiftOrder implements Serializable {
    private String name;
    private String orderStatus;
    private String productOrderId;

    public String getName() {
        return name;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }
}

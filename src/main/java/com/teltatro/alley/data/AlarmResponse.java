/*
 * Extends BaseResponse with a list of Alarm items plus one order code and one order id for the
 * whole response.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class AlarmResponse extends BaseResponse {
    /**
     * Stored and returned by reference, so a list changed through getItems changes this response
     * too.
     */
    protected ArrayList<Alarm> items;
    protected String orderCode;
    protected String orderId;

    public ArrayList<Alarm> getItems() {
        return items;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setItems(ArrayList<Alarm> items) {
        this.items = items;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}

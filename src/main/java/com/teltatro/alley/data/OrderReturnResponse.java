/*
 * Carries a string total and a list of Order items on top of BaseResponse, with the same fields as
 * OrderListResponse; items stays null until set.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class OrderReturnResponse extends BaseResponse {
    protected String total;
    protected ArrayList<Order> items;

    public ArrayList<Order> getItems() {
        return items;
    }

    public String getTotal() {
        return total;
    }

    public void setItems(ArrayList<Order> items) {
        this.items = items;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}

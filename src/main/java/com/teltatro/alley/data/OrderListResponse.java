/*
 * Response wrapper that adds a total, kept as a string, and a list of Order items to the fields of
 * BaseResponse; items stays null until set.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class OrderListResponse extends BaseResponse{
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

/*
 * Same shape as OrderListResponse, but its items are OrderList entries rather than Order; total is
 * a string and items stays null until set.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class OrderListV2Response extends BaseResponse {
    protected String total;
    protected ArrayList<OrderList> items;

    public ArrayList<OrderList> getItems() {
        return items;
    }

    public String getTotal() {
        return total;
    }

    public void setItems(ArrayList<OrderList> items) {
        this.items = items;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}

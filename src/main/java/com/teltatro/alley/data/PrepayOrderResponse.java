/*
 * Wraps PrepayOrder items on BaseResponse; the list starts empty, so getItems returns null only
 * after setItems(null).
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class PrepayOrderResponse extends BaseResponse {
    protected ArrayList<PrepayOrder> items = new ArrayList<PrepayOrder>();

    public ArrayList<PrepayOrder> getItems() {
        return items;
    }

    public void setItems(ArrayList<PrepayOrder> items) {
        this.items = items;
    }
}

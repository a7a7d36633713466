/*
 * Response wrapper holding only a list of OrderRecordList items; the list starts empty, so
 * getItems returns an empty list, not null, unless setItems is given null.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class OrderRecordListResponse extends BaseResponse {
    protected ArrayList<OrderRecordList> items = new ArrayList<>();

    public ArrayList<OrderRecordList> getItems() {
        return items;
    }

    public void setItems(ArrayList<OrderRecordList> items) {
        this.items = items;
    }
}

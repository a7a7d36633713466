/*
 * Adds a PrepayRecordList list to BaseResponse, starting empty; setItems stores the given list
 * reference, so later edits to it show through getItems.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class PrepayRecordListResponse extends BaseResponse {
    protected ArrayList<PrepayRecordList> items = new ArrayList<PrepayRecordList>();

    public ArrayList<PrepayRecordList> getItems() {
        return items;
    }

    public void setItems(ArrayList<PrepayRecordList> items) {
        this.items = items;
    }
}

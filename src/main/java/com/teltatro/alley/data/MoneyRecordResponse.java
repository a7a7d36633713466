/*
 * Wraps a list of MoneyRecord entries as the items of a BaseResponse; items stays null until set.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class MoneyRecordResponse extends BaseResponse{
    protected ArrayList<MoneyRecord> items;

    public ArrayList<MoneyRecord> getItems() {
        return items;
    }

    public void setItems(ArrayList<MoneyRecord> items) {
        this.items = items;
    }

}

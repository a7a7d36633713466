/*
 * Wraps RedeemRecord entries on BaseResponse; items stays null until setItems is called.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class RedeemRecordResponse extends BaseResponse {
    protected ArrayList<RedeemRecord> items;

    public ArrayList<RedeemRecord> getItems() {
        return items;
    }

    public void setItems(ArrayList<RedeemRecord> items) {
        this.items = items;
    }
}

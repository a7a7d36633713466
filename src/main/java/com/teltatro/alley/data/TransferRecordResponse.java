/*
 * Carries TransferRecord entries on BaseResponse; items has no initial list, so getItems returns
 * null until setItems is called.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class TransferRecordResponse extends BaseResponse {
    protected ArrayList<TransferRecord> items;

    public ArrayList<TransferRecord> getItems() {
        return items;
    }

    public void setItems(ArrayList<TransferRecord> items) {
        this.items = items;
    }
}

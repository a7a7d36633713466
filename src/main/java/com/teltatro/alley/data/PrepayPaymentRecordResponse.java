/*
 * Holds PrepayPaymentRecord items on top of BaseResponse; items begins as an empty list, and
 * setItems swaps in the caller's list reference.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class PrepayPaymentRecordResponse extends BaseResponse {
    protected ArrayList<PrepayPaymentRecord> items = new ArrayList<PrepayPaymentRecord>();

    public ArrayList<PrepayPaymentRecord> getItems() {
        return items;
    }

    public void setItems(ArrayList<PrepayPaymentRecord> items) {
        this.items = items;
    }
}

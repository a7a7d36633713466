/*
 * Wraps StorePrepay entries on BaseResponse; items starts null, and setItems stores the given
 * list.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class StorePrepayResponse extends BaseResponse {
    protected ArrayList<StorePrepay> items;

    public ArrayList<StorePrepay> getItems() {
        return items;
    }

    public void setItems(ArrayList<StorePrepay> items) {
        this.items = items;
    }
}

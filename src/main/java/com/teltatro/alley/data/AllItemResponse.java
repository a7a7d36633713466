/*
 * Extends BaseResponse with a list of AllItem sections, stored and returned by reference.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class AllItemResponse extends BaseResponse {
    protected ArrayList<AllItem> items;

    public ArrayList<AllItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<AllItem> items) {
        this.items = items;
    }
}

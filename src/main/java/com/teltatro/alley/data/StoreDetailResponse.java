/*
 * Carries Store items on BaseResponse; items is null until setItems gives it a list.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class StoreDetailResponse extends BaseResponse{
    protected ArrayList<Store> items;

    public ArrayList<Store> getItems() {
        return items;
    }

    public void setItems(ArrayList<Store> items) {
        this.items = items;
    }
}

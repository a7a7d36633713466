/*
 * Extends BaseResponse with a list of AlleyPayDiscount entries; unlike the sibling responses, this
 * list field is private.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class AlleyPayDiscountResponse extends BaseResponse {
    private ArrayList<AlleyPayDiscount> items;

    public ArrayList<AlleyPayDiscount> getItems() {
        return items;
    }

    public void setItems(ArrayList<AlleyPayDiscount> items) {
        this.items = items;
    }
}

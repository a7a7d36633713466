/*
 * Carries Prepay items for BaseResponse in a list that starts empty rather than null.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class PrepayResponse extends BaseResponse {
    protected ArrayList<Prepay> items = new ArrayList<Prepay>();

    public ArrayList<Prepay> getItems() {
        return items;
    }

    public void setItems(ArrayList<Prepay> items) {
        this.items = items;
    }
}

/*
 * A response type carrying a list of Home items; items stays null until set.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class HomeResponse extends BaseResponse {

    protected ArrayList<Home> items;

    public ArrayList<Home> getItems() {
        return items;
    }

    public void setItems(ArrayList<Home> items) {
        this.items = items;
    }
}

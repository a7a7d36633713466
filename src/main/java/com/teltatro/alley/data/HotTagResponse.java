/*
 * A response type carrying a list of HotTag items; items stays null until set.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class HotTagResponse extends BaseResponse {

    protected ArrayList<HotTag> items;

    public ArrayList<HotTag> getItems() {
        return items;
    }

    public void setItems(ArrayList<HotTag> items) {
        this.items = items;
    }
}

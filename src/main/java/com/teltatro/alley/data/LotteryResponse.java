/*
 * A response type carrying a list of Lottery results; items stays null until set.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class LotteryResponse extends BaseResponse {

    protected ArrayList<Lottery> items;

    public ArrayList<Lottery> getItems() {
        return items;
    }

    public void setItems(ArrayList<Lottery> items) {
        this.items = items;
    }
}

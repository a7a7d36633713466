/*
 * Wraps Reward items on BaseResponse in a list that is empty rather than null at the start.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class RewardResponse extends BaseResponse {
    protected ArrayList<Reward> items = new ArrayList<Reward>();

    public ArrayList<Reward> getItems() {
        return items;
    }

    public void setItems(ArrayList<Reward> items) {
        this.items = items;
    }
}

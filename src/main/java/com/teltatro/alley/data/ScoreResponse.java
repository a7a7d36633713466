/*
 * Adds a list of Score items to BaseResponse; the empty constructor leaves items null until
 * setItems assigns it.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class ScoreResponse extends BaseResponse {
    protected ArrayList<Score> items;

    public ScoreResponse() {
    }

    public ArrayList<Score> getItems() {
        return items;
    }

    public void setItems(ArrayList<Score> items) {
        this.items = items;
    }
}

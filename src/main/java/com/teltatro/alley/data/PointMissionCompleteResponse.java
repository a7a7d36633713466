/*
 * Extends BaseResponse with a PointMission list and a total held as a String; both stay null until
 * their setters assign them.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class PointMissionCompleteResponse extends BaseResponse {
    protected ArrayList<PointMission> items;
    protected String total;

    public ArrayList<PointMission> getItems() {
        return items;
    }

    public String getTotal() {
        return total;
    }

    public void setItems(ArrayList<PointMission> items) {
        this.items = items;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}

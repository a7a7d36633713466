/*
 * Pairs a string total with a list of Point items on top of BaseResponse; items stays null until
 * set, so callers need a null check before iterating.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class PointListResponse extends BaseResponse{
    protected String total;
    protected ArrayList<Point> items;

    public ArrayList<Point> getItems() {
        return items;
    }

    public String getTotal() {
        return total;
    }

    public void setItems(ArrayList<Point> items) {
        this.items = items;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}

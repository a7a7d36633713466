/*
 * Adds a list of Point entries and a string total to BaseResponse; the explicit no-argument
 * constructor leaves both fields null until the setters run.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class PointResponse extends BaseResponse {
    protected ArrayList<Point> items;
    protected String total;

    public PointResponse() {
    }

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

/*
 * A response type with a list of products and a string total.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class ListProductResponse extends BaseResponse {

    protected ArrayList<ListProduct> items;
    protected String total;

    /**
     * Starts items as an empty list, so getItems does not return null unless items is later set to
     * null.
     */
    public ListProductResponse() {
        items = new ArrayList<>();
    }

    public ArrayList<ListProduct> getItems() {
        return items;
    }

    public String getTotal() {
        return total;
    }

    public void setItems(ArrayList<ListProduct> items) {
        this.items = items;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}

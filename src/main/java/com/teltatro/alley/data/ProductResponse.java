/*
 * Extends BaseResponse with Product items and a string total; items starts as an empty list, while
 * total stays null until setTotal assigns it.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class ProductResponse extends BaseResponse {
    protected ArrayList<Product> items = new ArrayList<Product>();
    protected String total;

    public ProductResponse() {
    }

    public ArrayList<Product> getItems() {
        return items;
    }

    public String getTotal() {
        return total;
    }


    public void setItems(ArrayList<Product> items) {
        this.items = items;
    }

    public void setTotal(String total) {
        this.total = total;
    }



}

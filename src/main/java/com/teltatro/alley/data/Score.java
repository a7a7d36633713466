/*
 * Holds a productId string list, reachable both as a public field and through its getter and
 * setter; it starts null.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class Score {

    public ArrayList<String> productId;

    public Score() {
    }

    public ArrayList<String> getProductIdList() {
        return productId;
    }

    public void setProductIdList(ArrayList<String> p) {
        productId = p;
    }
}

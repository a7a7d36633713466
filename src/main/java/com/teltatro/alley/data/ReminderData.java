/*
 * Plain holder for two string lists, store names and product ids, each starting empty; the getters
 * hand out the live lists, so callers that add to them change this object.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class ReminderData {
    private ArrayList<String> mStoreNameArrayList = new ArrayList<>();
    private ArrayList<String> mProductIDArrayList = new ArrayList<>();

    public ArrayList<String> getProductID() {
        return mProductIDArrayList;
    }

    public ArrayList<String> getStoreName() {
        return mStoreNameArrayList;
    }

    public void setProductID(ArrayList<String> mProductIDArrayList) {
        this.mProductIDArrayList = mProductIDArrayList;
    }

    public void setStoreName(ArrayList<String> mStoreNameArrayList) {
        this.mStoreNameArrayList = mStoreNameArrayList;
    }

}

/*
 * Holds one item-list string given to the constructor; there is no setter.
 */
package com.teltatro.alley.data;

public class FirebaseRecord {
    private String itemList;

    public FirebaseRecord(String itemList) {
        this.itemList = itemList;
    }

    public String getItemList() {
        return itemList;
    }

}

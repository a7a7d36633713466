/*
 * Read-only Serializable view of one store's prepay data: its id, name, image and phone, the
 * member's prepay money as an int, and a list of Prepay schemes.
 */
package com.teltatro.alley.data;

import java.io.Serializable;
import java.util.ArrayList;

public class StorePrepay implements Serializable {
    private String storeId;
    private String storeName;
    private String storeImage;
    /**
     * As a primitive int this reads 0 when never set, whereas prepayScheme reads null.
     */
    private int memberPrepayMoney;
    private String storePhone;
    private ArrayList<Prepay> prepayScheme;

    public int getMemberPrepayMoney() {
        return memberPrepayMoney;
    }

    public ArrayList<Prepay> getPrepayScheme() {
        return prepayScheme;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreImage() {
        return storeImage;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStorePhone() {
        return storePhone;
    }
}

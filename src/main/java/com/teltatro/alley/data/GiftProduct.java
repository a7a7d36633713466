/*
 * A serializable bean for one gift attached to a product, holding its name, its id, and its count
 * and price as strings.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

public class GiftProduct implements Serializable {
    /**
     * Count and price stay strings exactly as set, so any numeric use needs the caller to parse
     * them first.
     */
    private String count;
    private String giftName;
    private String giftPrice;
    private String giftProductId;

    public String getCount() {
        return count;
    }

    public String getGiftName() {
        return giftName;
    }

    public String getGiftPrice() {
        return giftPrice;
    }

    public String getGiftProductId() {
        return giftProductId;
    }

    public void setCount(String mCount) {
        count = mCount;
    }

    public void setGiftName(String mGiftName) {
        giftName = mGiftName;
    }

    public void setGiftPrice(String mGiftPrice) {
        giftPrice = mGiftPrice;
    }

    public void setGiftProductId(String mGiftProductId) {
        giftProductId = mGiftProductId;
    }
}

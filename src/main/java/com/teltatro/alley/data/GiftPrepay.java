package com.teltatro.alley.data;

import java.io.Serializable;

/**
 * A gift that comes with a prepay scheme: its name, how many, and its price.
 */
public class GiftPrepay implements Serializable {
    private String name;
    private String number;
    private String price;

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getPrice() {
        return price;
    }
}

package com.teltatro.alley.data;

import java.io.Serializable;

/**
 * A way to pay offered for a product or prepay scheme. note is null when there is none.
 */
public class PaymentMethod implements Serializable {
    private int paymentMethodId;
    private String name;
    private String note;
    private String icon;

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getIcon() {
        return icon;
    }
}

package com.teltatro.alley.data;

import java.io.Serializable;

/**
 * The escrow (trust) notice of a product or order: who issues it, the bank that holds the money,
 * and how to reach them.
 */
public class Release implements Serializable {
    private String unit;
    private String issuer;
    private String phone;
    private String address;
    private String bank;
    private String transactionCode;
    private String taxId;
    private String description;

    public String getUnit() {
        return unit;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getBank() {
        return bank;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public String getTaxId() {
        return taxId;
    }

    public String getDescription() {
        return description;
    }
}

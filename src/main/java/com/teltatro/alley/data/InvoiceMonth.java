/*
 * Pairs one month label with the invoices listed under it in value; both are null until set.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class InvoiceMonth {
    private String month;
    private ArrayList<Invoice> value;

    public String getMonth() {
        return month;
    }

    public ArrayList<Invoice> getValue() {
        return value;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setValue(ArrayList<Invoice> value) {
        this.value = value;
    }

}

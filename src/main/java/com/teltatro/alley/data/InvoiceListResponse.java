/*
 * A response type holding invoices grouped by month, plus a total.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class InvoiceListResponse extends BaseResponse {

    protected ArrayList<InvoiceMonth> items;
    /**
     * The total is held as a string, so parse it before any arithmetic.
     */
    protected String total;

    public ArrayList<InvoiceMonth> getItems() {
        return items;
    }

    public String getTotal() {
        return total;
    }

    public void setItems(ArrayList<InvoiceMonth> items) {
        this.items = items;
    }

    public void setTotal(String total) {
        this.total = total;
    }

}

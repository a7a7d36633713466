/*
 * A serializable invoice record with string fields for time, number, style, price, product,
 * quantity and store, plus integer type constants. It can be built empty or from a database cursor
 * row.
 */
package com.teltatro.alley.data;

import android.database.Cursor;

import java.io.Serializable;

public class Invoice implements Serializable {
    private String createTime;
    private String invoiceNo;
    private String invoiceStyle;
    private String payPrice;
    private String productName;
    private String quantity;
    private String storeName;

    public Invoice() {}

    /**
     * Reads only the productName, quantity and storeName columns of the cursor's current row, so
     * the cursor must already be positioned on a row; the other four fields stay null.
     */
    public Invoice(Cursor cursor) {
        // A null cursor gives an invoice with all fields null rather than an exception.
        if (cursor == null) {
            return;
        }

        setProductName(cursor.getString(cursor.getColumnIndex("productName")));
        setQuantity(cursor.getString(cursor.getColumnIndex("quantity")));
        setStoreName(cursor.getString(cursor.getColumnIndex("storeName")));
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getInvoiceStyle() {
        return invoiceStyle;
    }

    public String getPayPrice() {
        return payPrice;
    }

    public String getProductName() {
        return productName;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public void setInvoiceStyle(String invoiceStyle) {
        this.invoiceStyle = invoiceStyle;
    }

    public void setPayPrice(String payPrice) {
        this.payPrice = payPrice;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Six distinct type codes, 0 through 5; this class itself never reads them.
     */
    public static final int TYPE_MEMBER = 0;

    public static final int TYPE_TAX = 1;

    public static final int TYPE_MOBILE = 2;

    public static final int TYPE_DONATE = 3;

    public static final int TYPE_PERSON = 4;

    public static final int TYPE_NO_INVOICE = 5;
}

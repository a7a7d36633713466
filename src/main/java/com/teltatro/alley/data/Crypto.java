/*
 * Extends BaseResponse with a list of Items and an int total, both set from outside; each Items
 * wraps a single string field read and written through its getter and setter.
 */
package com.teltatro.alley.data;

import java.util.List;

public class Crypto extends BaseResponse{
    private List<Items> items;
    private int total;

    public List<Items> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public void setItems(List<Items> items) {
        this.items = items;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public static class Items {
        // Field name matches the key in the response payload
        private String pcpvgv;

        public String getPcpvgv() {
            return pcpvgv;
        }

        public void setPcpvgv(String pcpvgv) {
            this.pcpvgv = pcpvgv;
        }
    }
}

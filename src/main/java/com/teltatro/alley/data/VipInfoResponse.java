/*
 * Wraps VipInfo items on BaseResponse; items is null until setItems assigns a list.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class VipInfoResponse extends BaseResponse {
    protected ArrayList<VipInfo> items;

    public ArrayList<VipInfo> getItems(){
        return items;
    }

    public void setItems(ArrayList<VipInfo> items) {
        this.items = items;
    }
}

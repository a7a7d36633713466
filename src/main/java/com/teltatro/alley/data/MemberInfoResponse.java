/*
 * Wraps a list of MemberInfo entries as the items of a BaseResponse; items stays null until set.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class MemberInfoResponse extends BaseResponse {
    protected ArrayList<MemberInfo> items;

    public ArrayList<MemberInfo> getItems() {
        return items;
    }

    public void setItems(ArrayList<MemberInfo> items) {
        this.items = items;
    }


}

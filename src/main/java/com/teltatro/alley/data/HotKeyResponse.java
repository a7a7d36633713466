package com.teltatro.alley.data;

import java.util.ArrayList;

/**
 * The search keywords offered as hot keys.
 */
public class HotKeyResponse extends BaseResponse {
    private ArrayList<String> items;

    public ArrayList<String> getItems() {
        return items;
    }
}

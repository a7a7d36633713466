/*
 * Exposes only the first VersionInfo in items, or null when the list is missing or empty.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class VersionInfoResponse extends BaseResponse {
    private ArrayList<VersionInfo> items;


    public VersionInfo getItems() {

        if (items != null && items.size() >= 1) {
            return items.get(0);
        } else {
            return null;
        }
    }
}

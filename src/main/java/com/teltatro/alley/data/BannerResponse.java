/*
 * The keyword banners of a response, alongside its status and message.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class BannerResponse extends BaseResponse {
    private ArrayList<Banner> items;

    public ArrayList<Banner> getItems() {
        return items;
    }
}

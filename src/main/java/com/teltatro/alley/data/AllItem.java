/*
 * Serializable section made of a title, type, category and filter id, a list of AllItemData
 * entries, an optional MemberAlerts and a use-times count kept as text. Only title and type have
 * setters; the other fields have getters alone and read null until filled.
 */
package com.teltatro.alley.data;

import java.io.Serializable;
import java.util.ArrayList;

public class AllItem implements Serializable {
    private MemberAlerts alerts;
    private String category;
    private ArrayList<AllItemData> data;
    private String filterId;
    private String title;
    private String type;
    private String useTimes;

    public MemberAlerts getAlerts() {
        return alerts;
    }

    public String getCategory() {
        return category;
    }

    public ArrayList<AllItemData> getData() {
        return data;
    }

    public String getFilterId() {
        return filterId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUseTimes() {
        return useTimes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}

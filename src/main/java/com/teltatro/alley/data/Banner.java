package com.teltatro.alley.data;

/**
 * A keyword banner; icon is its image URL.
 */
public class Banner {
    private String icon;

    public String getIcon() {
        return icon;
    }
}

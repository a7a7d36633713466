/*
 * Holds the five string values of one analytics record; all are set through the constructor and
 * read through getters, and there are no setters.
 */
package com.teltatro.alley.data;

public class GoogleAnalyticsRecord {
    private String category;
    private String action;
    private String label;
    private String impressionList;
    private String promotionPosition;

    /**
     * The argument order is category, action, label, impression list, promotion position; swapping
     * two of these strings still compiles without error.
     */
    public GoogleAnalyticsRecord(String category, String action, String label, String impressionList, String promotionPosition) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.impressionList = impressionList;
        this.promotionPosition = promotionPosition;
    }

    public String getAction() {
        return action;
    }

    public String getCategory() {
        return category;
    }

    public String getImpressionList() {
        return impressionList;
    }

    public String getLabel() {
        return label;
    }

    public String getPromotionPosition() {
        return promotionPosition;
    }
}

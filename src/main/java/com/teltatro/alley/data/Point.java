/*
 * Plain holder for one point record: the amount, description and content text, start and expiry
 * times, the store name, outputOrder, two social-page references, and coordinates. Every field is
 * a string, including point and both coordinates, so any arithmetic or map use requires parsing
 * them first. No method here parses, checks or converts a value, and the start and expiry strings
 * are never compared. Unlike Order, the class is neither Parcelable nor Serializable, so it cannot
 * be handed to putParcelable or putSerializable as it is.
 */
package com.teltatro.alley.data;

public class Point {
    /**
     * The amount is kept as text; no getter converts it to a number.
     */
    private String point;
    private String description;
    private String content;
    private String startTime;
    private String expiredTime;
    private String storeName;
    private String outputOrder;
    private String fbFansId;
    private String fbArticle;
    /**
     * Latitude and longitude are separate strings with no format check, so a missing or malformed
     * value only shows up when a caller parses it.
     */
    private String latitude;
    private String longitude;

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public String getFbArticle() {
        return fbArticle;
    }

    public String getFbFansId() {
        return fbFansId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getOutputOrder() {
        return outputOrder;
    }

    public String getPoint() {
        return point;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setFbArticle(String fbArticle) {
        this.fbArticle = fbArticle;
    }

    public void setFbFansId(String fbFansId) {
        this.fbFansId = fbFansId;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setOutputOrder(String outputOrder) {
        this.outputOrder = outputOrder;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
}

/*
 * Mutable record of one alarm entry in which every field is a String with a matching getter and
 * setter, and nothing is validated or converted. Times, identifiers, sound and point counts are
 * all kept as text, so any numeric or date use needs parsing by the caller.
 */
package com.teltatro.alley.data;

public class Alarm {
    /**
     * These fields carry no access modifier, so other classes in this package can read and write
     * them directly without going through the setters below.
     */
    String action;
    String alarmTime;
    String alert;
    String alertMessage;
    String alertTitle;
    String createTime;
    String orderCode;
    String productId;
    String productOrderId;
    /**
     * Held as text like the other fields; a null or non-numeric value passes through the getter
     * unchanged.
     */
    String rebatePoint; // 累贈點數
    String sound;

    public String getAction() {
        return action;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public String getAlert() {
        return alert;
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public String getRebatePoint() {
        return rebatePoint;
    }

    public String getSound() {
        return sound;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public void setRebatePoint(String rebatePoint) {
        this.rebatePoint = rebatePoint;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }
}

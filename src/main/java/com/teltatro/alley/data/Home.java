/*
 * A serializable member profile with contact, personal and account fields, a menu list and alerts,
 * each stored as given with a getter and setter; only isVip derives a value.
 */
package com.teltatro.alley.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Home implements Serializable {
    private String address;
    /**
     * Serializing a Home also serializes this MemberAlerts and every Menu in menu, so those types
     * must be serializable too.
     */
    private MemberAlerts alerts;
    private String birthday;
    private String coupon;
    private String email;
    /**
     * The only numeric field; the rest, including money and point, are strings that callers must
     * parse.
     */
    private int enablePayPasswd;
    private String endTime;
    private String hmgvv;
    private String inviteCode;
    /**
     * The raw flag string returned by getIsVip; isVip() turns it into a boolean.
     */
    private String isVip;
    private String job;
    private String memberId;
    /**
     * Null until setMenu is called; getMenu returns this same list object, so changes made through
     * it affect this Home.
     */
    private ArrayList<Menu> menu;
    private String money;
    private String name;
    private String phone;
    private String point;
    private String qrToken;
    private String relationship;
    private String salary;
    private String sextual;
    private String time;

    public String getAddress() {
        return address;
    }

    public MemberAlerts getAlerts() {
        return alerts;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getCoupon() {
        return coupon;
    }

    public String getEmail() {
        return email;
    }

    public int getEnablePayPasswd() {
        return enablePayPasswd;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getHmgvv() {
        return hmgvv;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getIsVip() {
        return isVip;
    }

    public String getJob() {
        return job;
    }

    public String getMemberId() {
        return memberId;
    }

    public ArrayList<Menu> getMenu() {
        return menu;
    }

    public String getMoney() {
        return money;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPoint() {
        return point;
    }

    public String getQrToken() {
        return qrToken;
    }

    public String getRelationship() {
        return relationship;
    }

    public String getSalary() {
        return salary;
    }

    public String getSextual() {
        return sextual;
    }

    public String getTime() {
        return time;
    }

    /**
     * Returns true only for the exact string "1": "1" gives true, while "0", " 1", "true" or null
     * give false; the null check comes first so a missing flag does not throw.
     */
    public boolean isVip() {
        return isVip != null && isVip.equals("1");
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAlerts(MemberAlerts alerts) {
        this.alerts = alerts;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEnablePayPasswd(int enablePayPasswd) {
        this.enablePayPasswd = enablePayPasswd;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setHmgvv(String hmgvv) {
        this.hmgvv = hmgvv;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    /**
     * Setting any value other than "1" makes isVip() return false.
     */
    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setMenu(ArrayList<Menu> menu) {
        this.menu = menu;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void setQrToken(String qrToken) {
        this.qrToken = qrToken;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public void setSalary(String salary) {
        this.salary = salary;
    }

    public void setSextual(String sextual) {
        this.sextual = sextual;
    }

    public void setTime(String time) {
        this.time = time;
    }
}

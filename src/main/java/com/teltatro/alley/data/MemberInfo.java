/*
 * Holds one member's profile and account data as Serializable state: social login ids, contact
 * details, invite codes, balances and times, favourite counts and a nested MemberAlerts. Most
 * values are Strings even where they look numeric, so any arithmetic on them needs parsing first.
 * isVip() is the only member that interprets a stored value rather than passing it through. The
 * alerts, lineId, fbId, appleId and the favourite counts have getters but no setters in this
 * class.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

public class MemberInfo implements Serializable {
    private MemberAlerts alerts;
    private String lineId, fbId, appleId, qrToken;
    /**
     * These counts are ints, unlike most other values here, so they default to 0 rather than null
     * when never set.
     */
    private int numberOfLoveProduct, numberOfLoveStore;

    private String name;
    private String email, phone;
    private String sextual;

    private String birthday, address, loginType, memberId;
    // 發票載具
    private String invoiceCarrier, point, money, coupon, endTime, time, isVip;
    private String inviteCode, usedInviteCode;

    private String hmgvv;

    /**
     * An int flag that defaults to 0 when never set; the class itself attaches no meaning to any
     * value.
     */
    private int enablePayPasswd;

    public String getAddress() {
        return address;
    }

    public MemberAlerts getAlerts() {
        return alerts;
    }

    public String getAppleId() {
        return appleId;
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

    public String getFbId() {
        return fbId;
    }

    public String getHmgvv() {
        return hmgvv;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getInvoiceCarrier() {
        return invoiceCarrier;
    }

    /**
     * Returns the raw stored string, which may be null; isVip() gives the boolean reading of the
     * same field.
     */
    public String getIsVip() {
        return isVip;
    }

    public String getJob() {
        return job;
    }

    public String getLineId() {
        return lineId;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getMoney() {
        return money;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfLoveProduct() {
        return numberOfLoveProduct;
    }

    public int getNumberOfLoveStore() {
        return numberOfLoveStore;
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

    public String getUsedInviteCode() {
        return usedInviteCode;
    }

    /**
     * True only for the exact string "1": null, "0", " 1" or "true" all give false, and the null
     * check runs first so a missing value never throws.
     */
    public boolean isVip() {
        return isVip != null && isVip.equals("1");
    }

    public void setAddress(String address) {
        this.address = address;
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
     * Stores the flag as text; because isVip() accepts only "1", passing any other string marks
     * the member as not VIP.
     */
    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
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

    public void setUsedInviteCode(String usedInviteCode) {
        this.usedInviteCode = usedInviteCode;
    }

    /**
     * job, relationship and salary are declared after the accessors that use them, which Java
     * allows because field order does not affect method bodies.
     */
    private String job;
    private String relationship;
    private String salary;
}

/*
 * Holds a member's coupon, money, point and VIP flag as plain strings.
 */
package com.teltatro.alley.data;

public class Info {

    private String coupon;
    private String isVip;
    private String money;
    private String point;

    public String getCoupon() {
        return coupon;
    }

    public String getMoney() {
        return money;
    }

    public String getPoint() {
        return point;
    }

    /**
     * Returns the raw flag string, not a boolean as Home.isVip does, so callers must compare it
     * themselves; it is null until setIsVip is called.
     */
    public String isVip() {
        return isVip;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setPoint(String point) {
        this.point = point;
    }

}

/*
 * Groups six AccountSpot values, named coupon, invoice, mission, money, more and order, into one
 * Serializable object that MemberInfo carries as its alerts; the class offers getters only.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

public class MemberAlerts implements Serializable {
    private AccountSpot coupon, invoice, mission, money, more, order;

    public AccountSpot getCoupon() {
        return coupon;
    }

    public AccountSpot getInvoice() {
        return invoice;
    }

    public AccountSpot getMission() {
        return mission;
    }

    public AccountSpot getMoney() {
        return money;
    }

    public AccountSpot getMore() {
        return more;
    }

    public AccountSpot getOrder() {
        return order;
    }
}

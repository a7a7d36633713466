/*
 * Holds one money record entry as strings, with an optional list of MoneyRecordDetail lines, and
 * decides from its expiry date whether it has expired. isExpired() parses expireTime as a calendar
 * day and compares it against the current time.
 */
package com.teltatro.alley.data;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MoneyRecord implements Serializable {
    private String createTime, money, reason, used, useMoney, expireTime;
    private String firstDescription, latterDescription;
    private ArrayList<MoneyRecordDetail> moneyRecord;

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    public void setUseMoney(String useMoney) {
        this.useMoney = useMoney;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public String getFirstDescription() {
        return firstDescription;
    }

    public void setFirstDescription(String firstDescription) {
        this.firstDescription = firstDescription;
    }

    public String getLatterDescription() {
        return latterDescription;
    }

    public void setLatterDescription(String latterDescription) {
        this.latterDescription = latterDescription;
    }

    public String getMoney() {
        return money;
    }

    public ArrayList<MoneyRecordDetail> getMoneyRecord() {
        return moneyRecord;
    }

    public void setMoneyRecord(ArrayList<MoneyRecordDetail> moneyRecord) {
        this.moneyRecord = moneyRecord;
    }

    public String getReason() {
        return reason;
    }

    public String getUseMoney() {
        return useMoney;
    }

    public String getUsed() {
        return used;
    }

    /**
     * The expiry day counts as still valid through its whole length: the date is parsed to the
     * start of that day in the default time zone, moved one day forward, and the record is expired
     * once now reaches that next midnight.
     */
    public boolean isExpired() {
        // An empty expiry string means the record has no expiry, so it is never expired.
        if (expireTime.isEmpty()) return false;

        boolean isExpired = false;
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Calendar date = Calendar.getInstance();
            date.setTime(formatter.parse(expireTime));
            // Calendar.add rolls over month and year ends, so the last day of a month moves to the
            // first day of the next.
            date.add(Calendar.DATE, 1);

            Calendar today = Calendar.getInstance();

            if (today.getTimeInMillis() >= date.getTimeInMillis())
                isExpired = true;

        } catch (ParseException e) {
            // An unparseable date prints its stack trace and the method falls through to return
            // false.
            e.printStackTrace();
        }
        return isExpired;
    }
}

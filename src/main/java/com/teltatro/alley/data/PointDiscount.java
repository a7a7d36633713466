/*
 * Serializable holder for one points-discount option: an int id, a limitRate stored as a double,
 * an int pointConvert and a text description. Because it is Serializable it can travel through
 * putSerializable, and no method here combines the numbers.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

public class PointDiscount implements Serializable {
    private int preferredId;
    private double limitRate;
    private int pointConvert;
    private String desc;

    public String getDesc() {
        return desc;
    }

    public double getLimitRate() {
        return limitRate;
    }

    public int getPointConvert() {
        return pointConvert;
    }

    public int getPreferredId() {
        return preferredId;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setLimitRate(double limitRate) {
        this.limitRate = limitRate;
    }

    public void setPointConvert(int pointConvert) {
        this.pointConvert = pointConvert;
    }

    public void setPreferredId(int preferredId) {
        this.preferredId = preferredId;
    }
}

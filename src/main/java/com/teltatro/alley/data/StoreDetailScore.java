/*
 * Parcelable bundle of a store's rating figures: a count plus an average and six category scores,
 * all kept as raw strings. The Parcel constructor and writeToParcel move the eight fields in the
 * same fixed order. Every score getter passes its raw value with 1 to NumberUtils.roundToString,
 * while the stored strings stay untouched; getCount alone returns its value directly.
 */
package com.teltatro.alley.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.checkout.NumberUtils;

public class StoreDetailScore implements Parcelable {
    private String count;
    private String average;
    private String delicious;
    private String service;
    private String clean;
    private String atmosphere;
    private String mood;
    private String price;

    /**
     * Leaves all fields null, and the class has no setters to fill them afterwards.
     */
    public StoreDetailScore() {
    }

    /**
     * Reads must match the order of writeToParcel field for field; a mismatch puts values in the
     * wrong fields.
     */
    protected StoreDetailScore(Parcel in) {
        count = in.readString();
        average = in.readString();
        delicious = in.readString();
        service = in.readString();
        clean = in.readString();
        atmosphere = in.readString();
        mood = in.readString();
        price = in.readString();
    }

    public static final Creator<StoreDetailScore> CREATOR = new Creator<StoreDetailScore>() {
        @Override
        public StoreDetailScore createFromParcel(Parcel in) {
            return new StoreDetailScore(in);
        }

        @Override
        public StoreDetailScore[] newArray(int size) {
            return new StoreDetailScore[size];
        }
    };

    public String getAtmosphere() {
        return NumberUtils.roundToString(atmosphere,1);
    }

    public String getAverage() {
        return NumberUtils.roundToString(average,1);
    }

    public String getClean() {
        return NumberUtils.roundToString(clean,1);
    }

    /**
     * Returned unchanged, not passed through roundToString like the score getters.
     */
    public String getCount() {
        return count;
    }

    public String getDelicious() {
        return NumberUtils.roundToString(delicious,1);
    }

    public String getMood() {
        return NumberUtils.roundToString(mood,1);
    }

    public String getPrice() {
        return NumberUtils.roundToString(price,1);
    }

    public String getService() {
        return NumberUtils.roundToString(service,1);
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(count);
        dest.writeString(average);
        dest.writeString(delicious);
        dest.writeString(service);
        dest.writeString(clean);
        dest.writeString(atmosphere);
        dest.writeString(mood);
        dest.writeString(price);
    }
}

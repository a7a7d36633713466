/*
 * Models a reward entry: an Info with money and point strings, plus a list of reward products. The
 * nested Product is Parcelable, so it can travel between Android components, and it writes and
 * reads its eight strings in one fixed order. Info is a plain holder and is not Parcelable.
 */
package com.teltatro.alley.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Reward {
    private Info info;
    /**
     * Starts empty, so getRewardList is non-null until setRewardList replaces it.
     */
    private ArrayList<Product> reward = new ArrayList<Product>();

    public Info getInfo() {
        return info;
    }

    public ArrayList<Product> getRewardList() {
        return reward;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void setRewardList(ArrayList<Product> reward) {
        this.reward = reward;
    }

    public static class Product implements Parcelable {
        public String rewardId;
        public String title;
        public String image;
        public String detailImage;
        public String price;
        public String description;
        public String remainedQuantity;
        public String rewardType;

        /**
         * Reads must follow the exact order of writeToParcel; reordering either side shifts every
         * later value into the wrong field.
         */
        protected Product(Parcel in) {
            rewardId = in.readString();
            title = in.readString();
            image = in.readString();
            detailImage = in.readString();
            price = in.readString();
            description = in.readString();
            remainedQuantity = in.readString();
            rewardType = in.readString();
        }

        /**
         * Android uses this to rebuild Product instances and arrays from a Parcel through the
         * protected constructor.
         */
        public static final Creator<Product> CREATOR = new Creator<Product>() {
            @Override
            public Product createFromParcel(Parcel in) {
                return new Product(in);
            }

            @Override
            public Product[] newArray(int size) {
                return new Product[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        public String getRemainedQuantity() {
            // Falls back to "0" when the quantity is absent, so callers can show it without a null
            // check.
            if (remainedQuantity != null) {
                return remainedQuantity;
            }
            return "0";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(rewardId);
            dest.writeString(title);
            dest.writeString(image);
            dest.writeString(detailImage);
            dest.writeString(price);
            dest.writeString(description);
            dest.writeString(remainedQuantity);
            dest.writeString(rewardType);
        }
    }

    public static class Info {
        public String money;
        public String point;
    }
}

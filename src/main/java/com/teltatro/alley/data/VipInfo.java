/*
 * Parcelable description of a VIP offer with seven string fields: id, title, detail image,
 * description, notice, price and quantity. Its one constructor reads those fields from a Parcel,
 * and the setters can then change single fields. writeToParcel emits the fields in exactly the
 * order that constructor reads them.
 */
package com.teltatro.alley.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VipInfo implements Parcelable {
    private String vipId;
    private String title;
    private String detailImage;
    private String description;
    private String notice;
    private String price;
    private String quantity;

    /**
     * Has package access and is the only constructor, so code outside this package builds
     * instances through CREATOR.
     */
    VipInfo(Parcel in) {
        vipId = in.readString();
        title = in.readString();
        detailImage = in.readString();
        description = in.readString();
        notice = in.readString();
        price = in.readString();
        quantity = in.readString();
    }

    /**
     * Lets Android rebuild VipInfo objects and arrays from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public VipInfo createFromParcel(Parcel in) {
            return new VipInfo(in);
        }

        @Override
        public VipInfo[] newArray(int size) {
            return new VipInfo[size];
        }
    };

    public String getDescription() {
        return description;
    }

    public String getDetailImage() {
        return detailImage;
    }

    public String getNotice() {
        return notice;
    }

    public String getPrice() {
        return price;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getTitle() {
        return title;
    }

    public String getVipId() {
        return vipId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetailImage(String detailImage) {
        this.detailImage = detailImage;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVipId(String vipId) {
        this.vipId = vipId;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this order in step with the constructor; swapping two writes would swap those fields on
     * the receiving side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vipId);
        dest.writeString(title);
        dest.writeString(detailImage);
        dest.writeString(description);
        dest.writeString(notice);
        dest.writeString(price);
        dest.writeString(quantity);
    }
}

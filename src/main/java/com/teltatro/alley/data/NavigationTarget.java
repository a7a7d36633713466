/*
 * Gathers product details and store location data, meaning store name, address, phone and
 * coordinates, into one Parcelable object that can be passed between Android components. It is
 * built from an Order, a Product or a Store, and each source fills only the fields it offers,
 * leaving the rest null. Parceling writes thirteen strings in a fixed order, and the Parcel
 * constructor reads them back in that same order.
 */
package com.teltatro.alley.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NavigationTarget implements Parcelable {

    /**
     * Leaves every field null; values then come only through the setters.
     */
    public NavigationTarget() {

    }

    /**
     * Copies product and store fields from an Order, taking quantity from the ordered quantity;
     * star and distance are not set and stay null.
     */
    public NavigationTarget(Order order) {
        originPrice = order.getOriginPrice();
        productImage = order.getListImage();
        productName = order.getProductName();
        productTime = order.getProductTime();
        quantity = order.getOrderQuantity();
        salePrice = order.getSalePrice();
        storeName = order.getStoreName();
        longitude = order.getLongitude();
        latitude = order.getLatitude();
        address = order.getAddress();
        phone = order.getPhone();
    }

    /**
     * Reads the thirteen strings in exactly the order writeToParcel writes them; adding, removing
     * or reordering a field in one place but not the other shifts every later value into the wrong
     * field.
     */
    public NavigationTarget(Parcel in) {
        productImage = in.readString();
        storeName = in.readString();
        productName = in.readString();
        originPrice = in.readString();
        productTime = in.readString();
        star = in.readString();
        distance = in.readString();
        salePrice = in.readString();
        quantity = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        address = in.readString();
        phone = in.readString();
    }

    /**
     * Fills all thirteen fields, taking star from the product score and distance from the product.
     */
    public NavigationTarget(Product product) {
        originPrice = product.getOriginPrice();
        productImage = product.getListImage();
        productName = product.getProductName();
        productTime = product.getProductTime();
        quantity = product.getQuantity();
        salePrice = product.getSalePrice();
        star = product.getScore();
        storeName = product.getStoreName();
        longitude = product.getLongitude();
        latitude = product.getLatitude();
        address = product.getAddress();
        phone = product.getPhone();
        distance = product.getDistance();
    }

    /**
     * Fills only the five store fields, with phone taken from the store's tel value; every product
     * field stays null.
     */
    public NavigationTarget(Store store) {
        storeName = store.getStoreName();
        longitude = store.getLongitude();
        latitude = store.getLatitude();
        phone = store.getTel();
        address = store.getAddress();
    }

    /**
     * Returns 0 because the object holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel.writeString accepts null, so fields left unset by the chosen constructor pass through
     * and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productImage);
        dest.writeString(storeName);
        dest.writeString(productName);
        dest.writeString(originPrice);
        dest.writeString(productTime);
        dest.writeString(star);
        dest.writeString(distance);
        dest.writeString(salePrice);
        dest.writeString(quantity);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(address);
        dest.writeString(phone);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays of
     * them.
     */
    public static final Creator<NavigationTarget> CREATOR = new Creator<NavigationTarget>() {
        @Override
        public NavigationTarget createFromParcel(Parcel source) {
            return new NavigationTarget(source);
        }

        @Override
        public NavigationTarget[] newArray(int size) {
            // A negative size is clamped to 0, so an empty array is returned instead of throwing
            // NegativeArraySizeException.
            return new NavigationTarget[Math.max(size, 0)];
        }
    };

    // product
    private String productImage, productName, originPrice, productTime, star, distance, salePrice, quantity;

    public String getProductImage() {
        return productImage;
    }

    public String getProductName() {
        return productName;
    }

    public String getOriginPrice() {
        return originPrice;
    }

    public String getProductTime() {
        return productTime;
    }

    public String getStar() {
        return star;
    }

    public String getDistance() {
        return distance;
    }

    public String getSalePrice() {
        return salePrice;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public void setOriginPrice(String originPrice) {
        this.originPrice = originPrice;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductTime(String productTime) {
        this.productTime = productTime;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setSalePrice(String salePrice) {
        this.salePrice = salePrice;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }
    // store
    private String storeName, address, phone, longitude, latitude;

    public String getStoreName() {
        return storeName;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Coordinates are stored as strings, so any numeric use of them needs parsing first.
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}

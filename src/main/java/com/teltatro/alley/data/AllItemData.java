/*
 * Serializable record for one entry of an AllItem list, with every scalar held as a String and
 * lists for feature tags and gift products. One class serves several entry kinds: getItemType
 * classifies an entry by which id fields are filled, checking bannerId, then menuId, then
 * contentId against storeId, and falling back to product. Most fields are read-only here; setters
 * exist only for a group of personal and account fields such as name, phone, email, birthday,
 * point and money.
 */
package com.teltatro.alley.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class AllItemData implements Serializable {
    /**
     * View kinds returned by getItemType; TYPE_PRODUCT is the fallback when no other rule matches,
     * so an entry with every id empty is reported as a product.
     */
    public static final int TYPE_BANNER = 0;
    public static final int TYPE_MENU = 1;
    public static final int TYPE_PRODUCT = 2;
    public static final int TYPE_STORE = 3;
    private String action;
    private String address;
    private String alleyPay;
    private String attention;
    /**
     * Banner identification
     */
    private String bannerId;
    private String birthday;
    private String click;
    /**
     * Compared with storeId in getItemType, where equal non-empty values mark the entry as a
     * store.
     */
    private String contentId;
    /**
     * Like the price, point, distance and quantity fields, this is held as text exactly as
     * received, with no parsing or range check in this class.
     */
    private String discountPercent;
    private String displayType;
    private String distance;
    private String district;
    private String email;
    private String endTime;
    private String feature;
    /**
     * Returned by reference through getFeatureTag; there is no setter, and the getter returns null
     * when the field was never filled.
     */
    private ArrayList<String> featureTag;
    private String filter;
    /**
     * Nested GiftProduct list read by reference through getGiftProduct; null until filled.
     */
    private ArrayList<GiftProduct> giftProduct;
    private String hexMemberId;
    private String hotTagId;
    /**
     * Image
     */
    private String image;
    private String info;
    private String inviteCode;
    private String job;
    private String listImage;
    private String mediumImage;
    private String memberId;
    /**
     * A non-empty value makes getItemType return TYPE_MENU unless bannerId is also set, because
     * the banner check runs first.
     */
    private String menuId;
    private String money;
    private String name;
    private String originPrice;
    private String parameter;
    private String phone;
    private String point;
    private String price;
    /**
     * Product info
     */
    private String productName;
    private String profitId;
    private String qrToken;
    private String quantity;
    private String rebatePercent;
    private String rebatePoint;
    private String relationship;
    private String salary;
    private String score;
    private String sextual;
    private String shortName;
    private String sort;
    private String startTime;
    private String storeId;
    private String storeName;
    private String tag;
    private String time;
    private String title;
    private String type;
    private String typeValue;
    private String youtube;
    private String love = "";

    public String getAction() {
        return action;
    }

    public String getAddress() {
        return address;
    }

    public String getAlleyPay() {
        return alleyPay;
    }

    public String getAttention() {
        return attention;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getClick() {
        return click;
    }

    public String getContentId() {
        return contentId;
    }

    public String getDiscountPercent() {
        return discountPercent;
    }

    public String getDisplayType() {
        return displayType;
    }

    public String getDistance() {
        return distance;
    }

    public String getDistrict() {
        return district;
    }

    public String getEmail() {
        return email;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getFeature() {
        return feature;
    }

    public ArrayList<String> getFeatureTag() {
        return featureTag;
    }

    public String getFilter() {
        return filter;
    }

    public ArrayList<GiftProduct> getGiftProduct() {
        return giftProduct;
    }

    public String getHexMemberId() {
        return hexMemberId;
    }

    public String getHotTagId() {
        return hotTagId;
    }

    public String getImage() {
        return image;
    }

    public String getInfo() {
        return info;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    /**
     * Checks run in a fixed order and the first match wins. Example: bannerId "b1" with menuId
     * "m1" gives TYPE_BANNER; empty bannerId, null menuId, contentId "7" and storeId "7" give
     * TYPE_STORE; contentId "7" with storeId "8" gives TYPE_PRODUCT.
     */
    public int getItemType() {
        // TextUtils.isEmpty treats null and "" alike, so a null bannerId falls through to the next
        // check without throwing.
        if (!TextUtils.isEmpty(bannerId)) {
            return TYPE_BANNER;
        }

        if (!TextUtils.isEmpty(menuId)) {
            return TYPE_MENU;
        }

        // Both ids must be non-empty before equals runs; these emptiness checks also keep
        // contentId.equals from being called on null.
        if (!TextUtils.isEmpty(contentId) && !TextUtils.isEmpty(storeId) && contentId.equals(storeId)) {
            return TYPE_STORE;
        }

        // Reached for every other case, including entries where contentId and storeId are both
        // empty or differ.
        return TYPE_PRODUCT;
    }

    public String getJob() {
        return job;
    }

    public String getListImage() {
        return listImage;
    }

    public String getMediumImage() {
        return mediumImage;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getMenuId() {
        return menuId;
    }

    public String getMoney() {
        return money;
    }

    public String getName() {
        return name;
    }

    public String getOriginPrice() {
        return originPrice;
    }

    public String getParameter() {
        return parameter;
    }

    public String getPhone() {
        return phone;
    }

    public String getPoint() {
        return point;
    }

    public String getPrice() {
        return price;
    }

    public String getProductName() {
        return productName;
    }

    public String getProfitId() {
        return profitId;
    }

    public String getQrToken() {
        return qrToken;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getRebatePercent() {
        return rebatePercent;
    }

    public String getRebatePoint() {
        return rebatePoint;
    }

    public String getRelationship() {
        return relationship;
    }

    public String getSalary() {
        return salary;
    }

    public String getScore() {
        return score;
    }

    public String getSextual() {
        return sextual;
    }

    public String getShortName() {
        return shortName;
    }

    public String getSort() {
        return sort;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getTag() {
        return tag;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public String getYoutube() {
        return youtube;
    }

    /**
     * Setters exist only for the fields from here on; any other field cannot be changed through
     * this class's methods.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHexMemberId(String hexMemberId) {
        this.hexMemberId = hexMemberId;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setJob(String job) {
        this.job = job;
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
}

/*
 * Holds one coupon record as plain strings, with a getter and setter for each field, plus helpers
 * that read the start and end use times in the form yyyy-MM-dd HH:mm:ss. getUseTimeDuration cuts
 * both ends down to their day part through parseUseTime. isExpired and parseEndTime parse the end
 * time, either to compare it with the current clock or to return it in milliseconds. Each helper
 * builds its own SimpleDateFormat on every call, so no formatter is shared between calls. Parse
 * failures never escape: the stack trace is printed and a fallback value is returned.
 */
package com.teltatro.alley.data;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Coupon implements Serializable {
	private String bindingTime;
	private String category;
	private String categoryName;
	private String categoryValue;
	private String code;
	private String couponEventId;
	private String couponId;
	private String discount;
	private String endUseTime;
	private String eventGroupId;
	private String getTime;
	private String info;
	private String listImage;
	private String mediumImage;
	private String name;
	private String orderCode;
	private String originImage;
	private String priceMatch;
	private String redeemTime;
	private String salePrice;
	private String startUseTime;
	private String storeAddress;
	private String storeName;
	private String storePhone;
	private String type;
	private String useLimit;
	private String useMode;

	// Converts "yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd"; returns "" if the input cannot be parsed
	private String parseUseTime(String useTime){
		// The input pattern must match the stored timestamps exactly; the second format keeps only
		// the date and drops the time of day.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DateFormat sdf_tr = new SimpleDateFormat("yyyy-MM-dd");
        try {
        	Date date=sdf.parse(useTime);

            return  sdf_tr.format(date);
        } catch (ParseException e) {
            // The failure is only printed here; control then falls through to the empty-string
            // return below, so callers never see the exception.
            e.printStackTrace();
        }
        
		
		return "";
	}

	public String getBindingTime() {
		return bindingTime;
	}

	public String getCategory() {
		return category;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getCategoryValue() {
		return categoryValue;
	}

	public String getCode() {
		return code;
	}

	public String getCouponEventId() {
		return couponEventId;
	}

	public String getCouponId() {
		return couponId;
	}

	public String getDiscount() {
		return discount;
	}

	public String getEndUseTime() {
		return endUseTime;
	}

	public String getEventGroupId() {
		return eventGroupId;
	}

	public String getGetTime() {
		return getTime;
	}

	public String getInfo() {
		return info;
	}

	public String getListImage() {
		return listImage;
	}

	public String getMediumImage() {
		return mediumImage;
	}

	public String getName() {
		return name;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public String getOriginImage() {
		return originImage;
	}

	public String getPriceMatch() {
		return priceMatch;
	}

	public String getRedeemTime() {
		return redeemTime;
	}

	public String getSalePrice() {
		return salePrice;
	}

	public String getStartUseTime() {
		return startUseTime;
	}

	public String getStoreAddress() {
		return storeAddress;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getStorePhone() {
		return storePhone;
	}

	public String getType() {
		return type;
	}

	public String getUseLimit() {
		return useLimit;
	}

	public String getUseMode() {
		return useMode;
	}

	/**
	 * Joins the two shortened dates with a tilde. If only the end cannot be parsed, the result
	 * ends in "~" with nothing after it; if both fail, the result is just "~".
	 */
	public String getUseTimeDuration() {
		return parseUseTime(getStartUseTime()) + "~" + parseUseTime(getEndUseTime());
	}

	/**
	 * A difference of exactly zero milliseconds already counts as expired. An end time that cannot
	 * be parsed leaves the coupon reported as not expired.
	 */
	public boolean isExpired(){
		// The string is read in the default time zone and compared with new Date(), so both sides
		// refer to the same instant scale.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date=sdf.parse(getEndUseTime());
			Date now = new Date();
			long l=date.getTime()-now.getTime();
			if(l<=0){
			   return true;	
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return  false;
	}

	/**
	 * Returns the end time as milliseconds since the epoch, or 0 when it cannot be parsed. A
	 * failed parse therefore compares as earlier than any real end time.
	 */
	public long parseEndTime(){
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    try {
	        	Date date=sdf.parse(getEndUseTime());

	            return date.getTime();
	        } catch (ParseException e) {
	            e.printStackTrace();
	        }
	        
			
			return 0;		
	}
	
	public void setBindingTime(String bindingTime) {
		this.bindingTime = bindingTime;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setCategoryValue(String categoryValue) {
		this.categoryValue = categoryValue;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCouponEventId(String couponEventId) {
		this.couponEventId = couponEventId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	/**
	 * The value feeds getUseTimeDuration, isExpired and parseEndTime, so it must keep the
	 * yyyy-MM-dd HH:mm:ss form for those to give real results.
	 */
	public void setEndUseTime(String endUseTime) {
		this.endUseTime = endUseTime;
	}

	public void setEventGroupId(String eventGroupId) {
		this.eventGroupId = eventGroupId;
	}

	public void setGetTime(String getTime) {
		this.getTime = getTime;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setListImage(String listImage) {
		this.listImage = listImage;
	}

	public void setMediumImage(String mediumImage) {
		this.mediumImage = mediumImage;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public void setOriginImage(String originImage) {
		this.originImage = originImage;
	}

	public void setPriceMatch(String priceMatch) {
		this.priceMatch = priceMatch;
	}

	public void setRedeemTime(String redeemTime) {
		this.redeemTime = redeemTime;
	}

	public void setSalePrice(String salePrice) {
		this.salePrice = salePrice;
	}

	public void setStartUseTime(String startUseTime) {
		this.startUseTime = startUseTime;
	}

	public void setStoreAddress(String storeAddress) {
		this.storeAddress = storeAddress;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public void setStorePhone(String storePhone) {
		this.storePhone = storePhone;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUseLimit(String useLimit) {
		this.useLimit = useLimit;
	}

	public void setUseMode(String useMode) {
		this.useMode = useMode;
	}

}

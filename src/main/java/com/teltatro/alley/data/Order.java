/*
 * Holds one order or deal record as mostly string fields behind getters and setters, and lets it
 * move between Android components by implementing both Parcelable and Java Serializable. The
 * Parcel constructor and writeToParcel must stay in lockstep: they read and write the same fields
 * in the same sequence. Most values go through writeString. The nested Release, Receive and
 * GiftOrder data and featureTag go through writeSerializable, and profitLevel goes through
 * writeList. Two methods compute a value instead of returning a field: getProductTime rewrites the
 * spacing around commas, and isExpired compares orderEndDate with the current time. The public
 * needHeader and needFooter flags are left out of the parcel.
 */
package com.teltatro.alley.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Prices, quantities, percentages, coordinates and the id fields are all kept as strings, so any
 * arithmetic needs the caller to parse them first; the only primitive fields are paymentMethodId
 * and the two layout flags.
 */
public class Order implements Parcelable, Serializable {
    private String orderQuantity;
    private String filter;
    private String prepayOrderId;
    private String productOrderId;
    private String orderCode;
    private String productName;

    private String discountText;
    /**
     * Parceled as a whole through writeSerializable, not element by element, so the list and its
     * strings travel as one serialized object.
     */
    private ArrayList<String> featureTag;
    private String salePrice;
    private String storeName;
    private String storeCrossId;
    private String promoteImage;
    private String intro;
    private String orderStartDate;
    private String orderEndDate;
    private String orderLimitDate;
    private String invoiceStyle;

    /**
     * Assigned by setOrderStatus, whose parameter happens to be named status; it is a separate
     * field from status further down, and each has its own getter and its own slot in the parcel.
     */
    private String orderStatus;
    private String invoiceNo;

    private String productId;
    private String selected;
    private String totalQuantity;
    private String availableQuantity;
    private String productTime;
    private String listImage;
    private String originImage;
    private String useRule;
    private String quantity;
    private String soldQuantity;
    private String perUserBuyLimit;
    private String originPrice;
    private String payPrice;
    private String discountPercent;
    private String score;
    private String impression;
    private String address;
    private String webSite;
    private String fbFansId;
    private String fbArticle;
    private String phone;
    private String content;
    private String story;
    private String latitude;
    private String longitude;
    private String distance;
    private String notice;
    private String storeId;
    private String mediumImage;
    /**
     * The only list parceled with writeList/readList instead of writeSerializable; the Parcel
     * constructor reads it into a newly created ArrayList.
     */
    private ArrayList<Integer> profitLevel;
    private String status;
    private String money;
    private String createTime;
    private String title;
    private String tips;
    private String rebatePercent;
    private String rebatePoint;
    private String profitId;
    private String supplier;
    private String supplierCode;
    private String eventGroupId;
    private String type;
    private String isGift;
    /**
     * isGift, isEscrow and isObject hold flag-like values as strings rather than booleans, and
     * nothing in this class interprets their text.
     */
    private String isEscrow;

    private String isObject;

    // Release object
    private Release escrow;

    // Receive object
    private Receive receive;

    // Gift ArrayList
    private ArrayList<GiftOrder> giftOrders;

    /**
     * Parceled near the end, just before storeCrossId and shortName, not next to the other display
     * fields.
     */
    private String displayType;

    private String shortName;

    /**
     * There is no setter: apart from deserialization, the Parcel constructor is the only shown
     * code that assigns it, so an Order built with the no-argument constructor reports 0.
     */
    private int paymentMethodId;

    /**
     * Leaves every reference field null and the primitives at 0 or false; the object is filled
     * through setters afterwards, and getProductTime needs setProductTime to have been called
     * first.
     */
    public Order() {

    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getIsObject() {
        return isObject;
    }

    public void setIsObject(String isObject) {
        this.isObject = isObject;
    }

    public Release getEscrow() {
        return escrow;
    }

    public void setEscrow(Release escrow) {
        this.escrow = escrow;
    }

    public String getIsEscrow() {
        return isEscrow;
    }

    public void setIsEscrow(String isEscrow) {
        this.isEscrow = isEscrow;
    }

    public String getOrderStartDate() {
        return orderStartDate;
    }

    public void setOrderStartDate(String orderStartDate) {
        this.orderStartDate = orderStartDate;
    }

    public String getOrderEndDate() {
        return orderEndDate;
    }

    public void setOrderEndDate(String orderEndDate) {
        this.orderEndDate = orderEndDate;
    }

    public String getOrderLimitDate() {
        return orderLimitDate;
    }

    public void setOrderLimitDate(String orderLimitDate) {
        this.orderLimitDate = orderLimitDate;
    }

    public String getOrderQuantity() {
        return orderQuantity;
    }

    public void setOrderQuantity(String orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public String getPrepayOrderId() {
        return prepayOrderId;
    }

    public void setPrepayOrderId(String prepayOrderId) {
        this.prepayOrderId = prepayOrderId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getDiscountText() {
        return discountText;
    }

    public void setDiscountText(String discountText) {
        this.discountText = discountText;
    }

    public ArrayList<String> getFeatureTag() {
        return featureTag;
    }

    public void setFeatureTag(ArrayList<String> featureTag) {
        this.featureTag = featureTag;
    }

    public String getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(String salePrice) {
        this.salePrice = salePrice;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreCrossId() {
        return storeCrossId;
    }

    public void setStoreCrossId(String storeCrossId) {
        this.storeCrossId = storeCrossId;
    }

    public String getPromoteImage() {
        return promoteImage;
    }

    public void setPromoteImage(String promoteImage) {
        this.promoteImage = promoteImage;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    /**
     * Writes orderStatus, not the field named status, so getStatus does not see this value.
     */
    public void setOrderStatus(String status) {
        this.orderStatus = status;
    }

    public String getInvoiceStyle() {
        return invoiceStyle;
    }

    public void setInvoiceStyle(String invoiceStyle) {
        this.invoiceStyle = invoiceStyle;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Declared among the methods but parceled like the other fields, directly after redeemDate.
     */
    private String redeemTime;

    public String getRedeemTime() {
        return redeemTime;
    }

    public void setRedeemTime(String redeemTime) {
        this.redeemTime = redeemTime;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getRedeemDate() {
        return redeemDate;
    }

    public void setRedeemDate(String redeemDate) {
        this.redeemDate = redeemDate;
    }

    /**
     * Placed before redeemTime in the parcel sequence even though it is declared after it.
     */
    private String redeemDate;


    public String getTotalQuantity() {
        return totalQuantity;
    }

    public void setTotalQuantity(String totalQuantity) {
        this.totalQuantity = totalQuantity;
    }

    public String getAvailableQuantity() {
        return availableQuantity;
    }

    public void setAvailableQuantity(String availableQuantity) {
        this.availableQuantity = availableQuantity;
    }

    /**
     * Strips every space and then puts one space after each comma, so "10:00 ,12:00" becomes
     * "10:00,12:00" and then "10:00, 12:00"; spaces that were not beside commas are lost too. A
     * null productTime makes replace throw NullPointerException.
     */
    public String getProductTime() {
        return productTime.replace(" ", "").replace(",", ", ");
    }

    public void setProductTime(String productTime) {
        this.productTime = productTime;
    }

    public String getUseRule() {
        return useRule;
    }

    public void setUseRule(String useRule) {
        this.useRule = useRule;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public String getImpression() {
        return impression;
    }

    public void setImpression(String impression) {
        this.impression = impression;
    }

    public String getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(String discountPercent) {
        this.discountPercent = discountPercent;
    }

    public String getOriginPrice() {
        return originPrice;
    }

    public void setOriginPrice(String originPrice) {
        this.originPrice = originPrice;
    }

    public String getPayPrice() {
        return payPrice;
    }

    public void setPayPrice(String payPrice) {
        this.payPrice = payPrice;
    }

    public String getMediumImage() {
        return mediumImage;
    }

    public void setMediumImage(String mediumImage) {
        this.mediumImage = mediumImage;
    }

    public String getProfitId() {
        return profitId;
    }

    public void setProfitId(String profitId) {
        this.profitId = profitId;
    }

    public ArrayList<Integer> getProfitLevel() {
        return profitLevel;
    }

    public void setProfitLevel(ArrayList<Integer> profitLevel) {
        this.profitLevel = profitLevel;
    }

    /**
     * Public layout flags that writeToParcel never writes, so an Order rebuilt from a Parcel has
     * both back at false; Java serialization does carry them because they are not transient.
     */
    public boolean needHeader;
    public boolean needFooter;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getListImage() {
        return listImage;
    }

    public void setListImage(String listImage) {
        this.listImage = listImage;
    }

    public String getOriginImage() {
        return originImage;
    }

    public void setOriginImage(String originImage) {
        this.originImage = originImage;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getSoldQuantity() {
        return soldQuantity;
    }

    public void setSoldQuantity(String soldQuantity) {
        this.soldQuantity = soldQuantity;
    }

    public String getPerUserBuyLimit() {
        return perUserBuyLimit;
    }

    public void setPerUserBuyLimit(String perUserBuyLimit) {
        this.perUserBuyLimit = perUserBuyLimit;
    }


    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFbFansId() {
        return fbFansId;
    }

    public void setFbFansId(String fbFansId) {
        this.fbFansId = fbFansId;
    }

    public String getFbArticle() {
        return fbArticle;
    }

    public void setFbArticle(String fbArticle) {
        this.fbArticle = fbArticle;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStory() {
        return story;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getRebatePercent() {
        return rebatePercent;
    }

    public void setRebatePercent(String rebatePercent) {
        this.rebatePercent = rebatePercent;
    }

    public String getRebatePoint() {
        return rebatePoint;
    }

    public void setRebatePoint(String rebatePoint) {
        this.rebatePoint = rebatePoint;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getSupplierCode() {
        return supplierCode;
    }

    public void setSupplierCode(String supplierCode) {
        this.supplierCode = supplierCode;
    }

    public String getEventGroupId() {
        return eventGroupId;
    }

    public void setEventGroupId(String eventGroupId) {
        this.eventGroupId = eventGroupId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsGift() {
        return isGift;
    }

    public void setIsGift(String isGift) {
        this.isGift = isGift;
    }

    public ArrayList<GiftOrder> getGiftOrders() {
        return giftOrders;
    }

    public void setGiftOrders(ArrayList<GiftOrder> giftOrders) {
        this.giftOrders = giftOrders;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public Receive getReceive() {
        return receive;
    }

    public void setReceive(Receive receive) {
        this.receive = receive;
    }

    // Expired once a full day has passed after the end date
    public boolean isExpired(){
        // A new formatter on each call, built with the default locale and time zone, so the end
        // date is read as local midnight at the start of that day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try {
            // parse reads the leading yyyy-MM-dd part and may ignore trailing text such as a time
            // of day, but throws ParseException when the start of the string does not match.
            d = sdf.parse(orderEndDate);
            Date currentTime = new Date();
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and fits in int arithmetic before
            // being added to the long. The result is the time left until the midnight that ends
            // the end date: for an end date of day D, parsing gives 00:00 on D and the sum gives
            // 00:00 on D+1, so during D the difference is positive.
            long difference = d.getTime() + (24 * 60 * 60 * 1000) - currentTime.getTime();


            // The comparison is strict, so at exactly that midnight the difference is 0 and the
            // order still counts as not expired.
            if (difference < 0) {
                return true;
            }

        } catch (ParseException e) {
            // An unparseable end date is only logged and falls through to the final return, so
            // such an order reads as not expired.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rebuilds an Order from a Parcel by reading fields in exactly the sequence writeToParcel
     * wrote them; adding, removing or reordering a field on one side without the other shifts
     * every later value into the wrong field.
     */
    protected Order(Parcel in) {
        productOrderId = in.readString();
        prepayOrderId = in.readString();
        orderQuantity = in.readString();
        redeemDate = in.readString();
        redeemTime = in.readString();
        orderStatus = in.readString();
        orderCode = in.readString();
        orderLimitDate = in.readString();
        orderStartDate = in.readString();
        orderEndDate = in.readString();
        productId = in.readString();
        filter = in.readString();
        selected = in.readString();
        invoiceNo = in.readString();
        totalQuantity = in.readString();
        availableQuantity = in.readString();
        productName = in.readString();
        productTime = in.readString();
        listImage = in.readString();
        originImage = in.readString();
        useRule = in.readString();
        quantity = in.readString();
        soldQuantity = in.readString();
        perUserBuyLimit = in.readString();
        originPrice = in.readString();
        salePrice = in.readString();
        payPrice = in.readString();
        discountPercent = in.readString();
        score = in.readString();
        impression =in.readString();
        storeName = in.readString();
        address =in.readString();
        webSite =in.readString();
        fbFansId =in.readString();
        fbArticle = in.readString();
        phone = in.readString();
        content = in.readString();
        story = in.readString();
        latitude = in.readString();
        longitude =in.readString();
        distance = in.readString();
        notice = in.readString();
        storeId = in.readString();
        promoteImage = in.readString();

        mediumImage = in.readString();
        // Creates the target list in the same expression so that readList has a non-null list to
        // fill.
        in.readList(profitLevel = new ArrayList<>(), Integer.class.getClassLoader());
        invoiceStyle = in.readString();
        discountText = in.readString();
        status = in.readString();
        money = in.readString();
        createTime = in.readString();
        title = in.readString();
        tips = in.readString();
        intro = in.readString();
        rebatePercent = in.readString();
        rebatePoint = in.readString();
        profitId = in.readString();
        supplier = in.readString();
        supplierCode = in.readString();
        eventGroupId = in.readString();
        type = in.readString();
        isGift = in.readString();
        isEscrow = in.readString();
        isObject = in.readString();
        // readSerializable returns Object, so each nested value is cast back; the casts on the
        // generic lists are unchecked and rely on writeToParcel having put exactly these types in
        // these slots.
        escrow = (Release) in.readSerializable();
        giftOrders = (ArrayList<GiftOrder>) in.readSerializable();
        featureTag = (ArrayList<String>) in.readSerializable();
        displayType = in.readString();
        storeCrossId = in.readString();
        shortName = in.readString();
        receive = (Receive) in.readSerializable();
        // The only int in the parcel, read last to match the final writeInt.
        paymentMethodId = in.readInt();
    }

    /**
     * Android looks up this public static field by its exact name CREATOR to rebuild Orders from a
     * Parcel; newArray supplies typed arrays for parceled Order arrays.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every parceled field in a fixed sequence that the Parcel constructor mirrors; flags
     * is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productOrderId);
        dest.writeString(prepayOrderId);
        dest.writeString(orderQuantity);
        dest.writeString(redeemDate);
        dest.writeString(redeemTime);
        dest.writeString(orderStatus);
        dest.writeString(orderCode);
        dest.writeString(orderLimitDate);
        dest.writeString(orderStartDate);
        dest.writeString(orderEndDate);
        dest.writeString(productId);
        dest.writeString(filter);
        dest.writeString(selected);
        dest.writeString(invoiceNo);
        dest.writeString(totalQuantity);
        dest.writeString(availableQuantity);
        dest.writeString(productName);
        dest.writeString(productTime);
        dest.writeString(listImage);
        dest.writeString(originImage);
        dest.writeString(useRule);
        dest.writeString(quantity);
        dest.writeString(soldQuantity);
        dest.writeString(perUserBuyLimit);
        dest.writeString(originPrice);
        dest.writeString(salePrice);
        dest.writeString(payPrice);
        dest.writeString(discountPercent);
        dest.writeString(score);
        dest.writeString(impression);
        dest.writeString(storeName);
        dest.writeString(address);
        dest.writeString(webSite);
        dest.writeString(fbFansId);
        dest.writeString(fbArticle);
        dest.writeString(phone);
        dest.writeString(content);
        dest.writeString(story);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(distance);
        dest.writeString(notice);
        dest.writeString(storeId);
        dest.writeString(promoteImage);
        dest.writeString(mediumImage);
        // writeList handles the Integer elements directly, matching the readList call on the
        // reading side.
        dest.writeList(profitLevel);
        dest.writeString(invoiceStyle);
        dest.writeString(discountText);
        dest.writeString(status);
        dest.writeString(money);
        dest.writeString(createTime);
        dest.writeString(title);
        dest.writeString(tips);
        dest.writeString(intro);
        dest.writeString(rebatePercent);
        dest.writeString(rebatePoint);
        dest.writeString(profitId);
        dest.writeString(supplier);
        dest.writeString(supplierCode);
        dest.writeString(eventGroupId);
        dest.writeString(type);
        dest.writeString(isGift);
        dest.writeString(isEscrow);
        dest.writeString(isObject);
        // Release, Receive, the GiftOrder list and featureTag are written with Java serialization
        // inside the parcel, so every object they reference must be serializable or writing fails.
        dest.writeSerializable(escrow);
        dest.writeSerializable(giftOrders);
        dest.writeSerializable(featureTag);
        dest.writeString(displayType);
        dest.writeString(storeCrossId);
        dest.writeString(shortName);
        dest.writeSerializable(receive);
        dest.writeInt(paymentMethodId);
    }
}

/*
 * Holds one product listing and converts it between three forms: a database row (written through
 * getContentValues and read back through the ContentValues or Cursor constructor), an Android
 * Parcel, and Java serialization. Most values are kept as raw strings. The list fields and escrow
 * are stored as JSON text in the row form: Gson writes them in getContentValues, and the String
 * overloads of their setters parse them back. getContentValues also derives columns that have no
 * field of their own (people_count, distance_string and a zero-padded remainQuantity). Equality
 * depends on productId alone.
 */
package com.teltatro.alley.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.Gson;

import app.checkout.MapUtils;
import app.checkout.NumberUtils;

/**
 * Serializable is what lets the additional list of nested products go through writeSerializable in
 * the parcel code; Parcelable covers passing a whole Product through writeToParcel and CREATOR.
 */
public class Product implements Parcelable, Serializable {
    private String storeId;
    /**
     * Raw distance text. getContentValues formats it into the distance_string column, so the
     * distanceString field is never written back to a row.
     */
    private String distance;
    private String productId;
    private String productName;
    private String productTime;
    private String listImage;
    private String useRule;
    /**
     * quantity and soldQuantity are numeric strings; getRemainingQuantity and getContentValues
     * subtract one from the other.
     */
    private String quantity;
    private String soldQuantity;
    /**
     * Only ever copied from a row or a setter; the remaining count in use is recomputed from
     * quantity and soldQuantity instead.
     */
    private String remainQuantity;
    private String perUserBuyLimit;
    private String salePrice;
    private String originPrice;
    private String discountPercent;
    /**
     * Must parse as a float when getContentValues runs, because it is converted with
     * Float.parseFloat without a guard.
     */
    private String score;
    private String impression;
    private String storeName;
    private String address;
    private String webSite;
    private String fbFansId;
    private String fbArticle;
    private String phone;
    private String content;
    private String story;
    private String latitude;
    private String longitude;
    private String originImage;
    private String promoteImage;
    private String mediumImage;
    /**
     * click, filter and selected travel as plain ints in the row, cursor and parcel forms.
     */
    private int click;
    private int filter;
    private int selected;
    private String distanceString;
    /**
     * Stored as a JSON array under the row key blogLists and read back through
     * setBlogList(String).
     */
    private ArrayList<Blog> blog;
    private ArrayList<Integer> profitLevel;
    /**
     * Defaults to false. The Cursor constructor treats only the integer 1 in is_expired as true.
     */
    private boolean isExpired = false;
    private String notice;
    /**
     * Space-separated tokens of the form level=count. getContentValues sums the counts into
     * people_count and stores the raw text under the key scoreValues.
     */
    private String scoreLevelValues;
    /**
     * Starts as an empty string rather than null; no conversion path in this class reads or writes
     * it.
     */
    private String love = "";
    private String profitId;
    private String watermark;
    private int pokemon;
    private int useInvoice;
    private String supplier;
    private String isPackage;
    private String packageQuantity;
    private String eventGroupId;
    private String isEscrow;
    /**
     * A single JSON object in the row form, not a list, so it has its own TypeToken of Release.
     */
    private Release escrow;
    private String contractEndDate;
    private String enableUseCoupon;
    private String enableUseMoney;
    private String attention;
    private ArrayList<Coupon> coupon;
    /**
     * Nested products. Only the parcel form carries this list; the row form and both row
     * constructors leave it out.
     */
    private ArrayList<Product> additional;
    private ArrayList<String> featureTag;
    private String nextBuyTime;
    private String shortName;
    private String paymentNote;
    private String isObject;
    private ArrayList<PaymentMethod> paymentMethod;
    private String storeCrossId;
    private String enablePhoneBinding;
    private String discountMessage;
    private String productOrderId;
    private ArrayList<GiftProduct> giftProduct;
    private String sidedish;
    private String rebatePercent;
    private String rebatePoint;
    private String type;
    /**
     * isAlleyPayAvailable reads this; only the exact text "1" counts as available. Like youtube
     * and type, only the parcel path carries it.
     */
    private String alleyPay;

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    /**
     * Read and written only by the parcel code and these accessors; the row form has no youtube
     * column.
     */
    private String youtube;

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    private String displayType;

    public void setEventGroupId(String eventGroupId) {
        this.eventGroupId = eventGroupId;
    }

    public String getEventGroupId() {
        return eventGroupId;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    /**
     * Leaves every field at its Java default: null for objects, 0 for ints, false for isExpired,
     * and the empty string for love.
     */
    public Product() {

    }

    /**
     * Reads keys that match what getContentValues writes, so a row produced there can be rebuilt
     * here. A null argument returns a product with default fields. getAsString returns the value's
     * toString, so a quantity stored as the integer 12 comes back as "12".
     */
    public Product(ContentValues values) {
        if (values == null) {
            return;
        }

        setProductId(values.getAsString("productId"));
        setStoreId(values.getAsString("storeId"));
        setProductName(values.getAsString("productName"));
        setProductTime(values.getAsString("productTime"));
        setListImage(values.getAsString("listImage"));
        setOriginImage(values.getAsString("originImage"));
        setPromoteImage(values.getAsString("promoteImage"));
        setMediumImage(values.getAsString("mediumImage"));
        setUseRule(values.getAsString("useRule"));
        setQuantity(values.getAsString("quantity"));
        setSoldQuantity(values.getAsString("soldQuantity"));
        setRemainQuantity(values.getAsString("remainQuantity"));
        setPerUserBuyLimit(values.getAsString("perUserBuyLimit"));
        setOriginPrice(values.getAsString("originPrice"));
        setSalePrice(values.getAsString("salePrice"));
        setDiscountPercent(values.getAsString("discountPercent"));
        setScore(values.getAsString("score"));
        setImpression(values.getAsString("impression"));
        setStoreName(values.getAsString("storeName"));
        setAddress(values.getAsString("address"));
        setWebSite(values.getAsString("webSite"));
        setFbFansId(values.getAsString("fbFansId"));
        setFbArticle(values.getAsString("fbArticle"));
        setPhone(values.getAsString("phone"));
        setStory(values.getAsString("story"));
        setContent(values.getAsString("content"));
        setLatitude(values.getAsString("latitude"));
        setLongitude(values.getAsString("longitude"));
        setDistance(values.getAsString("distance"));
        // The row key uses an underscore (distance_string) even though the field name is camel
        // case; the key, not the field name, must match the table column.
        setDistanceString(values.getAsString("distance_string"));
        // The row key scoreValues maps to the scoreLevelValues field.
        setScoreLevelValues(values.getAsString("scoreValues"));
        // Passes JSON text to the String overload, which builds the Blog list with Gson; the
        // literal text "null" that Gson writes for a null list parses back to null.
        setBlogList(values.getAsString("blogLists"));
        // getAsInteger returns an Integer that is unboxed into the int setter, so click, filter,
        // selected, pokemon and useInvoice must be present with numeric values.
        setClick(values.getAsInteger("click"));
        setFilter(values.getAsInteger("filter"));
        setSelected(values.getAsInteger("selected"));
        // getAsBoolean is unboxed into the boolean setter, so is_expired must be present in the
        // values.
        setExpired(values.getAsBoolean("is_expired"));
        setNotice(values.getAsString("notice"));
        setProfitId(values.getAsString("profitId"));
        setWaterMark(values.getAsString("watermark"));
        setPokemon(values.getAsInteger("pokemon"));
        setProfitLevel(values.getAsString("profitLevel"));
        setUseInvoice(values.getAsInteger("useInvoice"));
        // The row key side_dish maps to the sidedish field.
        setSideDish(values.getAsString("side_dish"));
        setRebatePercent(values.getAsString("rebatePercent"));
        setRebatePoint(values.getAsString("rebatePoint"));
        // coupon, featureTag and giftProduct each arrive as JSON text and are turned into typed
        // lists by their String setter overloads.
        setCoupon(values.getAsString("coupon"));
        setFeatureTag(values.getAsString("featureTag"));
        setGiftProduct(values.getAsString("giftProduct"));
        setAttention(values.getAsString("attention"));
        setNextBuyTime(values.getAsString("nextBuyTime"));
        setSupplier(values.getAsString("supplier"));
        setIsPackage(values.getAsString("isPackage"));
        setPackageQuantity(values.getAsString("packageQuantity"));
        setEventGroupId(values.getAsString("eventGroupId"));
        setIsEscrow(values.getAsString("isEscrow"));
        // Goes through setEscrow(String), which parses a single Release object rather than a list.
        setEscrow(values.getAsString("escrow"));
        setEnableUseMoney(values.getAsString("enableUseMoney"));
        setEnableUseCoupon(values.getAsString("enableUseCoupon"));
        setShortName(values.getAsString("shortName"));
        setStoreCrossId(values.getAsString("storeCrossId"));
        setDisplayType(values.getAsString("displayType"));
        setContractEndDate(values.getAsString("contractEndDate"));
        setPaymentMethod(values.getAsString("paymentMethod"));
        setIsObject(values.getAsString("isObject"));
        setProductOrderId(values.getAsString("productOrderId"));
        setPaymentNote(values.getAsString("paymentNote"));
        setEnablePhoneBinding(values.getAsString("enablePhoneBinding"));
    }

    /**
     * The caller must position the cursor on a row first; columns are looked up by name, so column
     * order does not matter. Any exception stops the fill at that point and is printed, not
     * thrown. Fields set before the failure keep their values, and later ones stay at their
     * defaults.
     */
    public Product(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        try {
            setProductId(cursor.getString(cursor.getColumnIndex("productId")));
            setStoreId(cursor.getString(cursor.getColumnIndex("storeId")));
            setProductName(cursor.getString(cursor.getColumnIndex("productName")));
            setProductTime(cursor.getString(cursor.getColumnIndex("productTime")));
            setListImage(cursor.getString(cursor.getColumnIndex("listImage")));
            setOriginImage(cursor.getString(cursor.getColumnIndex("originImage")));
            setPromoteImage(cursor.getString(cursor.getColumnIndex("promoteImage")));
            setMediumImage(cursor.getString(cursor.getColumnIndex("mediumImage")));
            setUseRule(cursor.getString(cursor.getColumnIndex("useRule")));
            setQuantity(cursor.getString(cursor.getColumnIndex("quantity")));
            setSoldQuantity(cursor.getString(cursor.getColumnIndex("soldQuantity")));
            setRemainQuantity(cursor.getString(cursor.getColumnIndex("remainQuantity")));
            setPerUserBuyLimit(cursor.getString(cursor.getColumnIndex("perUserBuyLimit")));
            setOriginPrice(cursor.getString(cursor.getColumnIndex("originPrice")));
            setSalePrice(cursor.getString(cursor.getColumnIndex("salePrice")));
            setDiscountPercent(cursor.getString(cursor.getColumnIndex("discountPercent")));
            setScore(cursor.getString(cursor.getColumnIndex("score")));
            setImpression(cursor.getString(cursor.getColumnIndex("impression")));
            setStoreName(cursor.getString(cursor.getColumnIndex("storeName")));
            setAddress(cursor.getString(cursor.getColumnIndex("address")));
            setWebSite(cursor.getString(cursor.getColumnIndex("webSite")));
            setFbFansId(cursor.getString(cursor.getColumnIndex("fbFansId")));
            setFbArticle(cursor.getString(cursor.getColumnIndex("fbArticle")));
            setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            setStory(cursor.getString(cursor.getColumnIndex("story")));
            setContent(cursor.getString(cursor.getColumnIndex("content")));
            setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
            setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
            setDistance(cursor.getString(cursor.getColumnIndex("distance")));
            setDistanceString(cursor.getString(cursor.getColumnIndex("distance_string")));
            setScoreLevelValues(cursor.getString(cursor.getColumnIndex("scoreValues")));
            setBlogList(cursor.getString(cursor.getColumnIndex("blogLists")));
            // getInt on these columns yields 0 when the stored value is not numeric, following
            // SQLite's integer conversion.
            setClick(cursor.getInt(cursor.getColumnIndex("click")));
            setFilter(cursor.getInt(cursor.getColumnIndex("filter")));
            setSelected(cursor.getInt(cursor.getColumnIndex("selected")));
            // The row stores the boolean as an integer; only 1 maps to true, so 0 or any other
            // number reads as false.
            setExpired(cursor.getInt(cursor.getColumnIndex("is_expired")) == 1);
            setNotice(cursor.getString(cursor.getColumnIndex("notice")));
            setProfitId(cursor.getString(cursor.getColumnIndex("profitId")));
            setWaterMark(cursor.getString(cursor.getColumnIndex("watermark")));
            setPokemon(cursor.getInt(cursor.getColumnIndex("pokemon")));
            setProfitLevel(cursor.getString(cursor.getColumnIndex("profitLevel")));
            setUseInvoice(cursor.getInt(cursor.getColumnIndex("useInvoice")));
            // The cursor path reads discountMessage; the ContentValues constructor does not read
            // that key.
            setDiscountMessage(cursor.getString(cursor.getColumnIndex("discountMessage")));
            setSideDish(cursor.getString(cursor.getColumnIndex("side_dish")));
            setRebatePercent(cursor.getString(cursor.getColumnIndex("rebatePercent")));
            setRebatePoint(cursor.getString(cursor.getColumnIndex("rebatePoint")));
            // Like the other JSON columns, coupon, featureTag and giftProduct are stored as text
            // and rebuilt as typed lists.
            setCoupon(cursor.getString(cursor.getColumnIndex("coupon")));
            setFeatureTag(cursor.getString(cursor.getColumnIndex("featureTag")));
            setGiftProduct(cursor.getString(cursor.getColumnIndex("giftProduct")));
            setAttention(cursor.getString(cursor.getColumnIndex("attention")));
            setNextBuyTime(cursor.getString(cursor.getColumnIndex("nextBuyTime")));
            setSupplier(cursor.getString(cursor.getColumnIndex("supplier")));
            setIsPackage(cursor.getString(cursor.getColumnIndex("isPackage")));
            setPackageQuantity(cursor.getString(cursor.getColumnIndex("packageQuantity")));
            setEventGroupId(cursor.getString(cursor.getColumnIndex("eventGroupId")));
            setIsEscrow(cursor.getString(cursor.getColumnIndex("isEscrow")));
            setEscrow(cursor.getString(cursor.getColumnIndex("escrow")));
            setEnableUseMoney(cursor.getString(cursor.getColumnIndex("enableUseMoney")));
            setEnableUseCoupon(cursor.getString(cursor.getColumnIndex("enableUseCoupon")));
            setShortName(cursor.getString(cursor.getColumnIndex("shortName")));
            setStoreCrossId(cursor.getString(cursor.getColumnIndex("storeCrossId")));
            setDisplayType(cursor.getString(cursor.getColumnIndex("displayType")));
            setContractEndDate(cursor.getString(cursor.getColumnIndex("contractEndDate")));
            setPaymentMethod(cursor.getString(cursor.getColumnIndex("paymentMethod")));
            setIsObject(cursor.getString(cursor.getColumnIndex("isObject")));
            setProductOrderId(cursor.getString(cursor.getColumnIndex("productOrderId")));
            setPaymentNote(cursor.getString(cursor.getColumnIndex("paymentNote")));
            setEnablePhoneBinding(cursor.getString(cursor.getColumnIndex("enablePhoneBinding")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, one read per write. Adding,
     * removing or moving a field in one method without the matching change in the other shifts
     * every later value into the wrong field.
     */
    protected Product(Parcel in) {
        storeId = in.readString();
        distance = in.readString();
        productId = in.readString();
        productName = in.readString();
        productTime = in.readString();
        listImage = in.readString();
        useRule = in.readString();
        quantity = in.readString();
        soldQuantity = in.readString();
        remainQuantity = in.readString();
        perUserBuyLimit = in.readString();
        salePrice = in.readString();
        originPrice = in.readString();
        discountPercent = in.readString();
        score = in.readString();
        impression = in.readString();
        storeName = in.readString();
        address = in.readString();
        webSite = in.readString();
        fbFansId = in.readString();
        fbArticle = in.readString();
        phone = in.readString();
        content = in.readString();
        story = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        originImage = in.readString();
        promoteImage = in.readString();
        mediumImage = in.readString();
        click = in.readInt();
        filter = in.readInt();
        selected = in.readInt();
        distanceString = in.readString();
        // readSerializable returns Object, so the list types are recovered by unchecked casts; a
        // null written by writeSerializable reads back as null.
        blog = (ArrayList<Blog>) in.readSerializable();
        notice = in.readString();
        scoreLevelValues = in.readString();
        profitId = in.readString();
        watermark = in.readString();
        pokemon = in.readInt();
        profitLevel = (ArrayList<Integer>) in.readSerializable();
        useInvoice = in.readInt();
        discountMessage = in.readString();
        sidedish = in.readString();
        // Nested products come back through Java serialization, not through CREATOR, which is why
        // Product also implements Serializable.
        additional = (ArrayList<Product>) in.readSerializable();
        youtube = in.readString();
        alleyPay = in.readString();
        type = in.readString();
        rebatePercent = in.readString();
        rebatePoint = in.readString();
        coupon = (ArrayList<Coupon>) in.readSerializable();
        featureTag = (ArrayList<String>) in.readSerializable();
        giftProduct = (ArrayList<GiftProduct>) in.readSerializable();
        attention = in.readString();
        nextBuyTime = in.readString();
        supplier = in.readString();
        isPackage = in.readString();
        packageQuantity = in.readString();
        eventGroupId = in.readString();
        isEscrow = in.readString();
        // Release is written with writeSerializable, so it must be Serializable for the parcel
        // round trip to work.
        escrow = (Release) in.readSerializable();
        enableUseMoney = in.readString();
        enableUseCoupon = in.readString();
        shortName = in.readString();
        storeCrossId = in.readString();
        displayType = in.readString();
        contractEndDate = in.readString();
        paymentMethod = (ArrayList<PaymentMethod>) in.readSerializable();
        isObject = in.readString();
        productOrderId = in.readString();
        paymentNote = in.readString();
        enablePhoneBinding = in.readString();
    }

    /**
     * Returns 0 because none of the written values is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not consulted; every field is written the same way whatever the caller passes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeId);
        dest.writeString(distance);
        dest.writeString(productId);
        dest.writeString(productName);
        dest.writeString(productTime);
        dest.writeString(listImage);
        dest.writeString(useRule);
        dest.writeString(quantity);
        dest.writeString(soldQuantity);
        dest.writeString(remainQuantity);
        dest.writeString(perUserBuyLimit);
        dest.writeString(salePrice);
        dest.writeString(originPrice);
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
        dest.writeString(originImage);
        dest.writeString(promoteImage);
        dest.writeString(mediumImage);
        dest.writeInt(click);
        dest.writeInt(filter);
        dest.writeInt(selected);
        dest.writeString(distanceString);
        // writeSerializable serializes the whole list, so each element type (Blog, Coupon,
        // GiftProduct, PaymentMethod and Product) must be Serializable or the write fails.
        dest.writeSerializable(blog);
        dest.writeString(notice);
        dest.writeString(scoreLevelValues);
        dest.writeString(profitId);
        dest.writeString(watermark);
        dest.writeInt(pokemon);
        dest.writeSerializable(profitLevel);
        dest.writeInt(useInvoice);
        dest.writeString(discountMessage);
        dest.writeString(sidedish);
        dest.writeSerializable(additional);
        dest.writeString(youtube);
        dest.writeString(alleyPay);
        dest.writeString(type);
        dest.writeString(rebatePercent);
        dest.writeString(rebatePoint);
        dest.writeSerializable(coupon);
        dest.writeSerializable(featureTag);
        dest.writeSerializable(giftProduct);
        dest.writeString(attention);
        dest.writeString(nextBuyTime);
        dest.writeString(supplier);
        dest.writeString(isPackage);
        dest.writeString(packageQuantity);
        dest.writeString(eventGroupId);
        dest.writeString(isEscrow);
        dest.writeSerializable(escrow);
        dest.writeString(enableUseMoney);
        dest.writeString(enableUseCoupon);
        dest.writeString(shortName);
        dest.writeString(storeCrossId);
        dest.writeString(displayType);
        dest.writeString(contractEndDate);
        dest.writeSerializable(paymentMethod);
        dest.writeString(isObject);
        dest.writeString(productOrderId);
        dest.writeString(paymentNote);
        dest.writeString(enablePhoneBinding);
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild products from a Parcel, and
     * it must stay public and static. newArray supports unparcelling arrays of Product.
     */
    @SuppressWarnings("unused")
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

    /**
     * Two products are equal when their productId strings match, whatever their other fields hold;
     * any non-Product, including null, gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Product)) {
            return false;
        }

        Product p = (Product) o;
        // Calls equals on this object's productId, so the receiver must have productId set. A null
        // id on the other product gives false.
        if (this.productId.equals(p.getProductId())) {
            return true;
        }

        return false;
    }

    /**
     * Uses quantity minus soldQuantity, not the remainQuantity field. A sold-out count or any
     * parse failure (which yields 0) gives false.
     */
    public boolean isQuantityAvailable() {
        return getRemainingQuantity() > 0;
    }

    public ArrayList<Integer> getProfitLevel() {
        return profitLevel;
    }

    public void setProfitLevel(ArrayList<Integer> profitLevel) {
        this.profitLevel = profitLevel;
    }

    /**
     * Both row constructors call this overload. Gson returns null for null input, and the
     * anonymous TypeToken subclass keeps the element type Integer so the list holds Integers and
     * not Gson's default number type.
     */
    public void setProfitLevel(String json) {
        this.profitLevel = new Gson().fromJson(json, new TypeToken<ArrayList<Integer>>() {
        }.getType());
    }

    /**
     * Computes quantity minus soldQuantity on demand. For example, "10" and "4" give 6, while "10"
     * and "12" give -2, a negative value returned as is. If either string is null or not an
     * integer, the NumberFormatException is caught and printed, and the result is 0.
     */
    public int getRemainingQuantity() {
        int count = 0;

        try {
            count = Integer.valueOf(getQuantity()) - Integer.valueOf(getSoldQuantity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public String getScoreLevelValues() {
        return scoreLevelValues;
    }

    public void setScoreLevelValues(String scoreLevelValues) {
        this.scoreLevelValues = scoreLevelValues;
    }

    public String getDistanceString() {
        return distanceString;
    }

    public void setDistanceString(String distanceString) {
        this.distanceString = distanceString;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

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

    public String getProductTime() {
        return productTime;
    }

    public void setProductTime(String productTime) {
        this.productTime = productTime;
    }

    public String getListImage() {
        return listImage;
    }

    public void setListImage(String listImage) {
        this.listImage = listImage;
    }

    public String getUseRule() {
        return useRule;
    }

    public void setUseRule(String useRule) {
        this.useRule = useRule;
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

    public String getRemainQuantity() {
        return remainQuantity;
    }

    public void setRemainQuantity(String remainQuantity) {
        this.remainQuantity = remainQuantity;
    }

    public String getPerUserBuyLimit() {
        return perUserBuyLimit;
    }

    public void setPerUserBuyLimit(String perUserBuyLimit) {
        this.perUserBuyLimit = perUserBuyLimit;
    }

    public String getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(String salePrice) {
        this.salePrice = salePrice;
    }

    public String getOriginPrice() {
        return originPrice;
    }

    public void setOriginPrice(String originPrice) {
        this.originPrice = originPrice;
    }

    public String getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(String discountPercent) {
        this.discountPercent = discountPercent;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getImpression() {
        return impression;
    }

    public void setImpression(String impression) {
        this.impression = impression;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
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

    public String getStory() {
        return story;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getOriginImage() {
        return originImage;
    }

    public void setOriginImage(String originImage) {
        this.originImage = originImage;
    }

    public String getPromoteImage() {
        return promoteImage;
    }

    public void setPromoteImage(String promoteImage) {
        this.promoteImage = promoteImage;
    }

    public String getMediumImage() {
        return mediumImage;
    }

    public void setMediumImage(String mediumImage) {
        this.mediumImage = mediumImage;
    }

    public int getClick() {
        return click;
    }

    public void setClick(int click) {
        this.click = click;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public String getWaterMark() {
        return watermark;
    }

    public void setWaterMark(String watermark) {
        this.watermark = watermark;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public int getPokemon() {
        return pokemon;
    }

    public void setPokemon(int pokemon) {
        this.pokemon = pokemon;
    }

    public void setProfitId(String profitId) {
        this.profitId = profitId;
    }

    public String getProfitId() {
        return profitId;
    }

    public int getUseInvoice() {
        return useInvoice;
    }

    public void setUseInvoice(int useInvoice) {
        this.useInvoice = useInvoice;
    }

    public String getDiscountMessage() {
        return discountMessage;
    }

    public void setDiscountMessage(String discountMessage) {
        this.discountMessage = discountMessage;
    }

    public String getSideDish() {
        return sidedish;
    }

    public void setSideDish(String sidedish) {
        this.sidedish = sidedish;
    }

    public ArrayList<Product> getAdditional() {
        return additional;
    }

    /**
     * The isEmpty check covers null before equals runs; "1" gives true, while "0", "" and null
     * give false.
     */
    public boolean isAlleyPayAvailable() {
        return !TextUtils.isEmpty(alleyPay) && alleyPay.equals("1");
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

    public String getType() {
        return type;
    }

    public ArrayList<Coupon> getCoupon() {
        return coupon;
    }

    public void setCoupon(ArrayList<Coupon> coupon) {
        this.coupon = coupon;
    }

    /**
     * The TypeToken subclass carries ArrayList<Coupon> to Gson, so the elements are built as
     * Coupon objects rather than generic maps.
     */
    public void setCoupon(String json) {
        this.coupon = new Gson().fromJson(json, new TypeToken<ArrayList<Coupon>>() {
        }.getType());
    }

    public ArrayList<String> getFeatureTag() {
        return featureTag;
    }

    public void setFeatureTag(ArrayList<String> featureTag) {
        this.featureTag = featureTag;
    }

    /**
     * Parses a JSON array of strings; null input gives a null list.
     */
    public void setFeatureTag(String json) {
        this.featureTag = new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public ArrayList<GiftProduct> getGiftProduct() {
        return giftProduct;
    }

    public void setGiftProduct(ArrayList<GiftProduct> giftProduct) {
        this.giftProduct = giftProduct;
    }

    /**
     * Parses giftProduct JSON into GiftProduct objects, following the same pattern as
     * setCoupon(String).
     */
    public void setGiftProduct(String json) {
        this.giftProduct = new Gson().fromJson(json, new TypeToken<ArrayList<GiftProduct>>() {
        }.getType());
    }

    public String getAttention() {
        return attention;
    }

    public void setAttention(String attention) {
        this.attention = attention;
    }

    /**
     * The blog field is exposed under the name BlogList and stored under the row key blogLists.
     */
    public ArrayList<Blog> getBlogList() {
        return blog;
    }

    public void setBlogList(ArrayList<Blog> blogList) {
        this.blog = blogList;
    }

    /**
     * Both row constructors call this overload with the blogLists column text.
     */
    public void setBlogList(String json) {
        this.blog = new Gson().fromJson(json, new TypeToken<ArrayList<Blog>>() {
        }.getType());
    }

    public String getNextBuyTime() {
        return nextBuyTime;
    }

    public void setNextBuyTime(String nextBuyTime) {
        this.nextBuyTime = nextBuyTime;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getIsPackage() {
        return isPackage;
    }

    public void setIsPackage(String isPackage) {
        this.isPackage = isPackage;
    }

    public String getPackageQuantity() {
        return packageQuantity;
    }

    public void setPackageQuantity(String packageQuantity) {
        this.packageQuantity = packageQuantity;
    }

    public String getIsEscrow() {
        return isEscrow;
    }

    public void setIsEscrow(String isEscrow) {
        this.isEscrow = isEscrow;
    }

    public void setEscrow(Release escrow) {
        this.escrow = escrow;
    }

    public Release getEscrow() {
        return escrow;
    }

    /**
     * Parses one JSON object into a Release. The "null" text that getContentValues writes for an
     * unset escrow comes back as null.
     */
    public void setEscrow(String json) {
        this.escrow = new Gson().fromJson(json, new TypeToken<Release>() {
        }.getType());
    }

    public String getContractEndDate() {
        return contractEndDate;
    }

    public void setContractEndDate(String contractEndDate) {
        this.contractEndDate = contractEndDate;
    }

    public String getEnableUseCoupon() {
        return enableUseCoupon;
    }

    public void setEnableUseCoupon(String enableUseCoupon) {
        this.enableUseCoupon = enableUseCoupon;
    }

    public String getEnableUseMoney() {
        return enableUseMoney;
    }

    public void setEnableUseMoney(String enableUseMoney) {
        this.enableUseMoney = enableUseMoney;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getPaymentNote() {
        return paymentNote;
    }

    public void setPaymentNote(String paymentNote) {
        this.paymentNote = paymentNote;
    }

    public ArrayList<PaymentMethod> getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(ArrayList<PaymentMethod> paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Rebuilds the paymentMethod list from the JSON text stored under the paymentMethod row key.
     */
    public void setPaymentMethod(String json) {
        this.paymentMethod = new Gson().fromJson(json, new TypeToken<ArrayList<PaymentMethod>>() {
        }.getType());
    }

    public String getIsObject() {
        return isObject;
    }

    public void setIsObject(String isObject) {
        this.isObject = isObject;
    }

    public String getStoreCrossId() {
        return storeCrossId;
    }

    public void setStoreCrossId(String storeCrossId) {
        this.storeCrossId = storeCrossId;
    }

    public String getEnablePhoneBinding() {
        return enablePhoneBinding;
    }

    public void setEnablePhoneBinding(String enablePhoneBinding) {
        this.enablePhoneBinding = enablePhoneBinding;
    }

    /**
     * Builds the row that the ContentValues and Cursor constructors read back. Count and price
     * columns are stored as ints parsed from their strings, and list fields are stored as Gson
     * JSON. A null list becomes the text "null", which the String setters turn back into null. The
     * context argument is used only to format distance_string.
     */
    public ContentValues getContentValues(Context context) {
        ContentValues values = new ContentValues();
        values.put("productId", getProductId());
        values.put("storeId", getStoreId());
        values.put("productName", getProductName());
        values.put("productTime", getProductTime());
        values.put("listImage", getListImage());
        values.put("originImage", getOriginImage());
        values.put("promoteImage", getPromoteImage());
        values.put("mediumImage", getMediumImage());
        values.put("useRule", getUseRule());
        // NumberUtils.parseIntOrDefault is given 0 as its fallback. Numbers go in as ints, and the
        // ContentValues constructor reads them back as strings through getAsString.
        values.put("quantity", NumberUtils.parseIntOrDefault(getQuantity(), 0));
        values.put("soldQuantity", NumberUtils.parseIntOrDefault(getSoldQuantity(), 0));

        // The subtraction uses the same parsed values as the two columns above, rather than the
        // remainQuantity field. For example, quantity "20" and sold "7" give 13, stored as "13".
        int remainQuantity = NumberUtils.parseIntOrDefault(getQuantity(), 0) - NumberUtils.parseIntOrDefault(getSoldQuantity(), 0);
        // Positive counts are zero-padded to at least two digits (3 becomes "03"), and zero or
        // negative results are clamped to "00", so this column never holds a negative number,
        // unlike getRemainingQuantity.
        values.put("remainQuantity", remainQuantity > 0 ? String.format("%02d", remainQuantity) : "00");

        values.put("perUserBuyLimit", NumberUtils.parseIntOrDefault(getPerUserBuyLimit(), 0));
        values.put("originPrice", NumberUtils.parseIntOrDefault(getOriginPrice(), 0));
        values.put("salePrice", NumberUtils.parseIntOrDefault(getSalePrice(), 0));
        values.put("discountPercent", getDiscountPercent());
        // score must be non-null and parse as a float, because Float.parseFloat runs unguarded and
        // any exception propagates out of getContentValues.
        values.put("score", Float.parseFloat(getScore()));
        values.put("impression", NumberUtils.parseIntOrDefault(getImpression(), 0));
        values.put("storeName", getStoreName());
        values.put("address", getAddress());
        values.put("webSite", getWebSite());
        values.put("fbFansId", getFbFansId());
        values.put("fbArticle", getFbArticle());
        values.put("phone", getPhone());
        values.put("story", getStory());
        values.put("content", getContent());
        values.put("latitude", getLatitude());
        values.put("longitude", getLongitude());
        values.put("distance", getDistance());
        // Formatted from the raw distance field through MapUtils with the given context; the
        // existing distanceString value is not used here.
        values.put("distance_string", MapUtils.formatDistance(distance, context));
        values.put("scoreValues", getScoreLevelValues());
        // Gson serializes the Blog list as a JSON array; the Cursor and ContentValues constructors
        // parse it back with setBlogList(String).
        values.put("blogLists", new Gson().toJson(getBlogList()));
        values.put("click", getClick());
        values.put("filter", getFilter());
        values.put("selected", getSelected());
        // Stored as a Boolean; the Cursor constructor reads it back as an integer where 1 means
        // true.
        values.put("is_expired", isExpired());
        values.put("notice", getNotice());
        values.put("profitId", getProfitId());
        values.put("watermark", getWaterMark());
        values.put("pokemon", getPokemon());
        values.put("profitLevel", new Gson().toJson(getProfitLevel()));

        // Sum the counts of the space separated "level=count" pairs
        String[] seperateSocreValues = getScoreLevelValues().split(" ");
        // For "5=3 4=2 1" the tokens are "5=3", "4=2" and "1", giving 3 + 2 = 5. The last token
        // has no "=" and is skipped. scoreLevelValues must be non-null, and each count must be an
        // integer, or Integer.valueOf throws out of this method.
        int totalPeople = 0;
        for (int i = 0; i < seperateSocreValues.length; i++) {
            String values1[] = seperateSocreValues[i].split("=");
            if (values1.length > 1) {
                totalPeople += Integer.valueOf(values1[1]);
            }
        }
        // people_count is derived only here; neither constructor reads it back into a field.
        values.put("people_count", totalPeople);
        // From here on, most columns take the fields directly rather than going through getters,
        // with the same stored values.
        values.put("useInvoice", useInvoice);
        values.put("discountMessage", discountMessage);
        values.put("side_dish", sidedish);
        values.put("rebatePercent", rebatePercent);
        values.put("rebatePoint", rebatePoint);
        values.put("coupon", new Gson().toJson(getCoupon()));
        values.put("featureTag", new Gson().toJson(getFeatureTag()));
        values.put("giftProduct", new Gson().toJson(getGiftProduct()));
        values.put("attention", attention);
        values.put("nextBuyTime", nextBuyTime);
        values.put("supplier", supplier);
        values.put("isPackage", isPackage);
        values.put("packageQuantity", packageQuantity);
        values.put("eventGroupId", eventGroupId);
        values.put("isEscrow", getIsEscrow());
        // escrow is written as a single JSON object, or the text "null" when unset, matching
        // setEscrow(String).
        values.put("escrow", new Gson().toJson(getEscrow()));
        values.put("enableUseMoney", enableUseMoney);
        values.put("enableUseCoupon", enableUseCoupon);
        values.put("shortName", shortName);
        values.put("storeCrossId", storeCrossId);
        values.put("displayType", displayType);
        values.put("contractEndDate", contractEndDate);
        // The paymentMethod list is stored as JSON text and read back by both row constructors
        // through setPaymentMethod(String).
        values.put("paymentMethod", new Gson().toJson(getPaymentMethod()));
        values.put("isObject", isObject);
        values.put("productOrderId", productOrderId);
        values.put("paymentNote", paymentNote);
        values.put("enablePhoneBinding", enablePhoneBinding);
        return values;
    }

}

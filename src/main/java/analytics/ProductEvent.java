/*
 * Four public constructors turn a favourite product, a favourite store, a Store or a home
 * AllItemData into one shape. Each one goes through the private constructor, which sets the event
 * type, id, name, brand and item list. The remaining fields are filled by some sources only: price
 * by favourite products and home items, and category, variant and position by home items alone.
 * Wherever a source sets none of these, they stay null or zero.
 */
package analytics;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.data.AllItemData;
import com.teltatro.alley.data.FavoriteProduct;
import com.teltatro.alley.data.FavoriteStore;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.Store;

/**
 * A product (type 2) or store (type 3) seen in a list, as ProductImpressionTracker logs it.
 */
public class ProductEvent {
    private final int eventType;
    private final String itemId;
    private final String itemName;
    private final String brand;
    private final String itemList;
    private String category;
    private String variant;
    private double price;
    private String position;

    public ProductEvent(FavoriteProduct.ProductInfo product, String screenName) {
        // The product's store name is used as its brand.
        this(2, product.getProductId(), product.getName(), product.getStorename(), screenName);
        price = parsePrice(product.getSalePrice());
    }

    public ProductEvent(FavoriteStore.StoreInfo store, String screenName) {
        // The store's name is used as both name and brand.
        this(3, store.getStoreId(), store.getName(), store.getName(), screenName);
    }

    public ProductEvent(Store store, String screenName) {
        this(3, store.getStoreId(), store.getStoreName(), store.getStoreName(), screenName);
    }

    /** The variant tells the member kind of the viewer, as the home impressions do. */
    public ProductEvent(BaseActivity activity, AllItemData item, String screenName, String position) {
        this(2, item.getContentId(), item.getProductName(), item.getStoreName(), screenName);
        MemberInfo member = activity.getMemberInfo();
        // A null member gives NonMember; otherwise isVip picks VIP or Member.
        variant = member == null ? "NonMember" : member.isVip() ? "VIP" : "Member";
        category = item.getType();
        price = parsePrice(item.getPrice());
        this.position = position;
    }

    private ProductEvent(int eventType, String itemId, String itemName, String brand, String itemList) {
        this.eventType = eventType;
        this.itemId = itemId;
        this.itemName = itemName;
        this.brand = brand;
        this.itemList = itemList;
    }

    /**
     * Prices arrive as text: "12.5" gives 12.5, while null or "abc" gives 0 instead of throwing.
     */
    private static double parsePrice(String price) {
        try {
            return Double.parseDouble(price);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public int getEventType() {
        return eventType;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getCategory() {
        return category;
    }

    public String getVariant() {
        return variant;
    }

    public String getBrand() {
        return brand;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        // Always TWD, whichever constructor built the event.
        return "TWD";
    }

    public String getItemList() {
        return itemList;
    }

    public String getPosition() {
        return position;
    }
}

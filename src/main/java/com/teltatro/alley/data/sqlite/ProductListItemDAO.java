/*
 * Declares one shared, ordered array of column name strings for product list item records, and the
 * class has no other members.
 */
package com.teltatro.alley.data.sqlite;

public class ProductListItemDAO {

    public static final String[] COLUMNS = { "_id", "productId", "productName",
        "productTime", "listImage", "remainQuantity", "salePrice",
        "originPrice", "score", "storeName", "distance_string",
        "people_count", "watermark", "profitId", "pokemon", "profitLevel",
        "side_dish"
    };

}

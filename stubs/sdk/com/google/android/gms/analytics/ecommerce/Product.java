// Stand-in for com.google.android.gms.analytics.ecommerce.Product (Google Analytics v4,
// play-services-analytics), which no registry serves (Maven Central has none). It keeps what the
// app sets, by field name, for whatever logs the impression to read.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class Product {
    public final Map<String, String> values = new LinkedHashMap<>();

    public Product setId(String id) {
        values.put("id", id);
        return this;
    }

    public Product setName(String name) {
        values.put("name", name);
        return this;
    }

    public Product setBrand(String brand) {
        values.put("brand", brand);
        return this;
    }

    public Product setCategory(String category) {
        values.put("category", category);
        return this;
    }

    public Product setPrice(double price) {
        values.put("price", String.valueOf(price));
        return this;
    }

    public Product setPosition(int position) {
        values.put("position", String.valueOf(position));
        return this;
    }

    public Product setCustomDimension(int index, String value) {
        values.put("dimension" + index, value);
        return this;
    }
}

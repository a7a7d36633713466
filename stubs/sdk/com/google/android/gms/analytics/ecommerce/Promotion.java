// Stand-in for com.google.android.gms.analytics.ecommerce.Promotion (Google Analytics v4,
// play-services-analytics), which no registry serves (Maven Central has none). It keeps what the
// app sets, by field name, for whatever logs the impression to read.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class Promotion {
    public final Map<String, String> values = new LinkedHashMap<>();

    public Promotion setId(String id) {
        values.put("id", id);
        return this;
    }

    public Promotion setName(String name) {
        values.put("name", name);
        return this;
    }

    public Promotion setCreative(String creative) {
        values.put("creative", creative);
        return this;
    }

    public Promotion setPosition(String position) {
        values.put("position", position);
        return this;
    }
}

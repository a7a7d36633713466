package com.teltatro.alley;

import android.os.Bundle;

/**
 * The product page. ProductDetailCardActivity shows a product by "product_id", which this copies
 * from "extra_product_id", the key its callers use. "image_bitmap" and "extra_checkout" are read
 * there under the same names.
 */
public class ProductDetailActivity extends ProductDetailCardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("product_id", getIntent().getStringExtra("extra_product_id"));
        super.onCreate(savedInstanceState);
    }
}

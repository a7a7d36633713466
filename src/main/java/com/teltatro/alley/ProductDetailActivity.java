package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;

import com.teltatro.alley.data.Product;

/**
 * The product page. ProductDetailCardActivity shows a product by "product_id", which this copies
 * from "extra_product_id", the key its callers use. "image_bitmap" and "extra_checkout" are read
 * there under the same names. Its buy (request 20) opens the standard checkout, CheckOrderActivity,
 * in place of the card page's, or an AlleyPay product's page; both read "current_product".
 */
public class ProductDetailActivity extends ProductDetailCardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("product_id", getIntent().getStringExtra("extra_product_id"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (requestCode == 20) {
            Product product = (Product) intent.getSerializableExtra("current_product");
            intent.setClass(this, product.isAlleyPayAvailable() ? ProductAlleyPayDetailActivity.class : CheckOrderActivity.class);
        }
        super.startActivityForResult(intent, requestCode);
    }
}

package com.teltatro.alley;

/**
 * The detail of an ordinary order, under the name the order lists start it by. It is the gift
 * order detail: it shows current_order, or the order fetched by order_id, takes the home-redeem
 * extras, and after a redeem returns RESULT_OK with the order's id, status and redeem fields
 * (request code 5).
 */
public class OrderListDetailActivity extends OrderGiftDetailActivity {
}

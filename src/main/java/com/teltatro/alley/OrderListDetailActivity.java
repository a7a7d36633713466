package com.teltatro.alley;

import android.content.Intent;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The detail of an ordinary order, under the name the order lists start it by. It is the gift
 * order detail: it shows current_order, or the order fetched by order_id, takes the home-redeem
 * extras, and after a redeem returns RESULT_OK with the order's id, status and redeem fields
 * (request code 5). Its menu, once the order is known, opens the order's code, its escrow tickets
 * (an escrow order only), its redeem records and its transfer (request code 21).
 */
public class OrderListDetailActivity extends OrderGiftDetailActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (order != null) {
            getMenuInflater().inflate(R.menu.menu_order_detail, menu);
            menu.findItem(R.id.action_escrow).setVisible("1".equals(order.getIsEscrow()));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent().putExtra("current_order", (Parcelable) order);
        switch (item.getItemId()) {
            case R.id.action_encode:
                startActivity(intent.setClass(this, EncodeActivity.class));
                return true;
            case R.id.action_escrow:
                startActivity(intent.setClass(this, EscrowActivity.class));
                return true;
            case R.id.action_redeem_record:
                startActivity(intent.setClass(this, RedeemRecordActivity.class).putExtra("extra_order_id", order.getProductOrderId()));
                return true;
            case R.id.action_transfer:
                startActivityForResult(intent.setClass(this, OrderTransferActivity.class).putExtra("redeem_number", 1), 21);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

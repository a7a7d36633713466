/*
 * Shows a points-reward product received in the "extra_product" extra, the member's money and
 * points, and a redeem button whose state depends on stock and membership. onCreate runs
 * initViews, which binds views and attaches the redeem listener, then bindProductData, which loads
 * the product and sets the button state. The listener reads product, so it relies on
 * bindProductData having already run. For "reality" rewards, redeeming first checks the member's
 * address: an empty address, or one containing "信箱", offers a jump to NewMainActivity, while any
 * other address goes to a confirmation dialog that shows it. Redeeming calls redeemReward with
 * RedeemCallback, which updates the shown and cached balances and then reports the result in a
 * dialog.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.Reward;
import com.teltatro.alley.data.RewardResponse;

import analytics.FacebookEvents;

import api.AlleyApi;

import app.callback.ResponseHandler;

import app.checkout.Broadcasts;
import app.checkout.NumberUtils;

import app.dialog.LoginErrorDialogBuilder;

import util.Logger;

import java.util.Locale;

import json.JsonParser;

public class PointProductDetailActivity extends BaseActivity {

    private final String logTag = PointProductDetailActivity.class.getSimpleName();

    private Context activity;

    private ImageView coverImage, soldOutCover, giftIcon;
    private TextView titleView, priceView, descriptionView;
    private Button redeemButton;

    private TextView moneyView, pointView, surplusView;

    /**
     * Null until bindProductData reads it from the intent; every listener and callback in this
     * class dereferences it.
     */
    private Reward.Product product;

    public void bindProductData() {
        product = getIntent().getParcelableExtra("extra_product");

        titleView.setText(product.title);
        priceView.setText(product.price);
        descriptionView.setText(product.description);

        com.bumptech.glide.Glide.with(activity).load(product.detailImage).placeholder(R.drawable.index_banner_noitems).into(coverImage);

        // Only the exact string "0" counts as sold out; any other text shows the remaining
        // quantity and the gift icon.
        if (product.getRemainedQuantity().equals("0")) {
            soldOutCover.setVisibility(View.VISIBLE);
            surplusView.setVisibility(View.INVISIBLE);
            giftIcon.setVisibility(View.INVISIBLE);
        } else {
            soldOutCover.setVisibility(View.INVISIBLE);
            surplusView.setVisibility(View.VISIBLE);
            giftIcon.setVisibility(View.VISIBLE);
            surplusView.setText(String.format(activity.getString(R.string.detail_reword_quantity), product.getRemainedQuantity()));
        }

        MemberInfo memberInfo = getMemberInfo();
        if (memberInfo != null) {
            try {
                // Formats with Taiwanese digit grouping, so a money value of "12345" displays as
                // "12,345". Unparseable values display as "0".
                String money = String.format(Locale.TAIWAN, "%,d", NumberUtils.parseIntOrDefault(memberInfo.getMoney(), 0));
                String point = String.format(Locale.TAIWAN, "%,d", NumberUtils.parseIntOrDefault(memberInfo.getPoint(), 0));
                moneyView.setText(money);
                pointView.setText(point);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The order of the checks matters. With a member present and stock at "0", the button
        // reads product-not-enough. With no member, it reads point-not-enough even if the item is
        // sold out, and the balances are reset to "0". The button is enabled only when a member
        // exists and their points are not "0".
        if ((memberInfo != null) && (product.getRemainedQuantity().equals("0"))) {
            redeemButton.setText(getString(R.string.caption_product_not_enough));
            redeemButton.setTextColor(getResources().getColor(R.color.hint_color));
            redeemButton.setBackgroundResource(R.drawable.btn_main_gray);
            // This runs after initViews attached the click listener; setOnClickListener makes a
            // view clickable, so a later setClickable(false) is what actually disables the button.
            redeemButton.setClickable(false);
        } else if ((memberInfo == null) || ("0".equals(memberInfo.getPoint()))) {
            redeemButton.setText(getString(R.string.caption_point_not_enough));
            redeemButton.setTextColor(getResources().getColor(R.color.hint_color));
            redeemButton.setBackgroundResource(R.drawable.btn_main_gray);
            redeemButton.setClickable(false);

            moneyView.setText("0");
            pointView.setText("0");
        } else {
            redeemButton.setText(getString(R.string.caption_order_use_it));
            redeemButton.setBackgroundResource(R.drawable.button_default);
            redeemButton.setClickable(true);
        }
    }

    public void initViews() {
        Logger.info(logTag, "initView()");

        coverImage = findViewById(R.id.point_product_detail_cover);
        titleView = findViewById(R.id.point_product_title);
        priceView = findViewById(R.id.point_product_price);
        descriptionView = findViewById(R.id.point_product_description);
        redeemButton = findViewById(R.id.redeem_btn);
        moneyView = findViewById(R.id.money);
        pointView = findViewById(R.id.point);
        soldOutCover = findViewById(R.id.sold_out_cover);
        surplusView = findViewById(R.id.point_product_surplus);
        giftIcon = findViewById(R.id.gift_icon);

        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The redeem button is clickable only when bindProductData found a member, which
                // is what the getAddress calls below rely on.
                if ("reality".equals(product.rewardType)) {
                    MemberInfo memberInfo = getMemberInfo();
                    if (memberInfo.getAddress() == null || memberInfo.getAddress().length() <= 0) {
                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.point_address_empty_warning))
                                .setPositiveButton(getString(R.string.point_modify_address), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(activity, NewMainActivity.class);
                                        intent.putExtra("extra_function_id", 4);
                                        // CLEAR_TOP with SINGLE_TOP brings an existing
                                        // NewMainActivity to the front, closing activities above
                                        // it, and reuses it rather than creating another copy.
                                        // Extra 4 selects the function it opens.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(getString(android.R.string.cancel), null)
                                .show();
                    } else if (memberInfo.getAddress().contains("信箱")) {
                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.error_error_title))
                                .setMessage(getString(R.string.point_address_postal_box_warning))
                                .setPositiveButton(getString(R.string.point_modify_address), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(activity, NewMainActivity.class);
                                        intent.putExtra("extra_function_id", 4);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(getString(android.R.string.cancel), null)
                                .show();
                    } else {
                        // Always confirms a single unit, and shows the stored address with a
                        // reminder so the user can change it through the neutral button before
                        // redeeming.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder
                                .setTitle(product.title + " X 1")
                                .setMessage(getString(R.string.point_check_address) + memberInfo.getAddress() + "\n" + getString(R.string.point_check_address_remind))
                                .setPositiveButton(getString(R.string.function_redeem), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showProgress();
                                        AlleyApi.getInstance().redeemReward(product.rewardId, new RedeemCallback(1303));
                                    }
                                })
                                .setNeutralButton(getString(R.string.point_modify_address), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(activity, NewMainActivity.class);
                                        intent.putExtra("extra_function_id", 4);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(getString(android.R.string.cancel), null)
                                .show();
                    }
                } else {
                    // Non-"reality" rewards skip every address check and redeem immediately.
                    showProgress();
                    AlleyApi.getInstance().redeemReward(product.rewardId, new RedeemCallback(1303));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.point_product_detail_activity);
        setToolbarTitle(R.string.function_redeem);
        initViews();
        bindProductData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private class RedeemCallback extends ResponseHandler {
        public RedeemCallback(int code) {
            super(code);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            Logger.error(logTag, "onFail() " + errorCode + errorMessage);
            hideProgress();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.error_error_title));
            builder.setMessage(String.format(getString(R.string.error_format_response_message), errorCode, errorMessage));
            builder.setPositiveButton(getString(android.R.string.ok), null);
            builder.show();
        }

        @Override
        public void onSuccess(String responseData) {
            Logger.info(logTag, getErrorCode() + " Redeem onSuccess() " + responseData);
            hideProgress();
            // The response is parsed before the activity check, so a malformed body fails here
            // regardless of whether activity is set.
            RewardResponse response = new JsonParser().fromJson(responseData, RewardResponse.class);

            if (activity == null) return;

            // Balances are updated only from the first item's info, and only when items is
            // non-null and non-empty; the success dialog still shows when the list is empty.
            if (response.getStatus().equals("200") && (response.getItems() != null)) {
                // 更新儲值金額和點數
                if (response.getItems().size() > 0) {
                    Reward reward = response.getItems().get(0);
                    final Reward.Info info = reward.getInfo();
                    if (info != null) {
                        // The server's money and point strings are shown as received, without the
                        // digit grouping that bindProductData applies.
                        moneyView.setText(info.money);
                        pointView.setText(info.point);

                        // The cached member is updated and the data-updated broadcast is sent only
                        // when a member is cached; otherwise only the on-screen values change.
                        MemberInfo memberInfo = getMemberInfo();
                        if (memberInfo != null) {
                            memberInfo.setMoney(info.money);
                            memberInfo.setPoint(info.point);

                            Broadcasts.sendDataUpdated(activity);
                        }
                    }
                }

                // Logged for every successful response, including one whose items list is empty.
                FacebookEvents.logSpendCredits(activity, product);

                // 成功
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // "reality" rewards get a success message that mentions being contacted; other
                // reward types get the plain success message.
                builder.setMessage("reality".equals(product.rewardType) ? getString(R.string.point_reward_success_with_contact) : getString(R.string.point_reward_success));
                builder.setPositiveButton(getString(android.R.string.ok), null);
                builder.show();
            } else {
                // Any status other than "200", or a null items list, ends here; the builder also
                // receives the response itself along with the formatted server message.
                LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(activity, response);
                builder.setTitle(getString(R.string.error_error_title));
                builder.setMessage(String.format(getString(R.string.error_server_response_message), response.getMessage()));
                builder.setPositiveButton(getString(android.R.string.ok), null);
                builder.show();
            }
        }
    }
}

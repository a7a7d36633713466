/*
 * Shows the confirmation screen after a prepay top-up. onCreate inflates the layout, bindViews
 * caches the views and starts a looping animation, and loadOrderAndTrack reads the PrepayOrder
 * from the launching intent, logs a view-item event and calls refreshDisplay to fill in the store
 * name, amounts, optional gift bonus with its expiry, and the gift list. Both buttons and the back
 * key lead to NewMainActivity with function id 40, and the redeem button also opens
 * UsePrepayActivity for the order's store. refreshDisplay needs both the views and mPrepayOrder to
 * be set, so bindViews must run before loadOrderAndTrack.
 */
package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.teltatro.alley.data.GiftPrepay;
import com.teltatro.alley.data.Giveaway;
import com.teltatro.alley.data.PrepayOrder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import analytics.EventTracker;

public final class SuccessAddPrepayActivity extends BaseActivity {
   /**
    * Set once from the intent in loadOrderAndTrack and read by every later method, so none of them
    * may run before it is assigned.
    */
   private PrepayOrder mPrepayOrder;
   private TextView mHomeButton;
   private TextView mGiftMoney;
   private View mGiftMoneyLayout;
   private TextView mGiftText;
   private View mGiftLayout;
   private TextView mExpireDate;
   private TextView mRedeemButton;
   private TextView mTotalLeftMoney;
   private TextView mTotalAddMoney;
   private TextView mPrepayMoney;
   private TextView mStoreName;
   public Map<Integer, View> viewCache;

   public SuccessAddPrepayActivity() {
      super();
      viewCache = new LinkedHashMap<>();
   }

   private final void loadOrderAndTrack() {
      Parcelable parcelable = this.getIntent().getParcelableExtra("current_order");
      // A missing "current_order" extra throws NullPointerException here, so onCreate stops before
      // any view is filled in.
      Objects.requireNonNull(parcelable);
      this.mPrepayOrder = (PrepayOrder)parcelable;
      HashMap params = new HashMap();
      String storeId = EventTracker.toItemId(this.mPrepayOrder.getStore().getStoreId());
      params.put("store_id", storeId);
      String storeName = this.mPrepayOrder.getStore().getStoreName();
      params.put("store_name", storeName);

      String format;
      Object[] args;
      // The logged item name depends on the gift bonus: a positive value uses the inline format
      // with both the prepay and the gift value, and zero or less uses a string resource that
      // takes only the prepay.
      if (this.mPrepayOrder.getGiveaway().getValue() > 0) {
         args = new Object[2];
         args[0] = this.mPrepayOrder.getPrepay();
         args[1] = this.mPrepayOrder.getGiveaway().getValue();
         format = "儲值$%s再送$%d";
      } else {
         format = this.currentActivity.getString(R.string.text_prepay_no_gift_title);
         args = new Object[1];
         args[0] = this.mPrepayOrder.getPrepay();
      }

      // Arrays.copyOf returns a same-length copy, so the arguments reach String.format in the same
      // order.
      String itemName = String.format(format, Arrays.copyOf(args, args.length));
      EventTracker.logViewItemWithExtra("儲值成功頁", this.mPrepayOrder.getPrepayId(), itemName, params);
      // The screen is filled only here, after the order is loaded and the event is logged.
      this.refreshDisplay();
   }

   private final void bindViews() {
      View view = this.findViewById(R.id.store_name);
      this.mStoreName = (TextView)view;
      view = this.findViewById(R.id.prepay_money);
      this.mPrepayMoney = (TextView)view;
      view = this.findViewById(R.id.gift_money);
      this.mGiftMoney = (TextView)view;
      view = this.findViewById(R.id.total_add_money);
      this.mTotalAddMoney = (TextView)view;
      view = this.findViewById(R.id.total_left_money);
      this.mTotalLeftMoney = (TextView)view;
      view = this.findViewById(R.id.expire_date);
      this.mExpireDate = (TextView)view;
      view = this.findViewById(R.id.gift_layout);
      this.mGiftLayout = view;
      view = this.findViewById(R.id.gift_money_layout);
      this.mGiftMoneyLayout = view;
      view = this.findViewById(R.id.gift_text);
      this.mGiftText = (TextView)view;
      view = this.findViewById(R.id.redeem_button);
      this.mRedeemButton = (TextView)view;
      view = this.findViewById(R.id.home_button);
      this.mHomeButton = (TextView)view;
      // setAnimation with a String loads the file from the app's assets, and INFINITE makes it
      // loop for as long as the view is shown.
      View animView = this.findViewById(R.id.lottie_anim_view);
      LottieAnimationView lottieView = (LottieAnimationView)animView;
      lottieView.setAnimation("successing.json");
      lottieView.setRepeatCount(LottieDrawable.INFINITE);
      lottieView.playAnimation();
   }

   private final void goHome() {
      Intent intent = new Intent(this.currentActivity, NewMainActivity.class);
      // goToUsePrepay sends the same function id 40, so both routes open the main screen with the
      // same extra.
      intent.putExtra("extra_function_id", 40);
      // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // With CLEAR_TOP and SINGLE_TOP, a NewMainActivity already in the task is brought forward
      // and given the intent through onNewIntent, and the activities above it, this one included,
      // are finished.
      this.startActivity(intent);
   }

   private final void goToUsePrepay() {
      Intent intent = new Intent(this.currentActivity, NewMainActivity.class);
      intent.putExtra("extra_function_id", 40);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      this.startActivity(intent);
      // The main screen is started first and UsePrepayActivity second, so the use screen opens on
      // top of the main screen.
      intent = new Intent(this.currentActivity, UsePrepayActivity.class);
      intent.putExtra("store_id", this.mPrepayOrder.getStore().getStoreId());
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      this.currentActivity.startActivity(intent);
   }

   /**
    * Each click handler logs its own select-content event before it navigates.
    */
   private static final void onRedeemClicked(SuccessAddPrepayActivity activity, View view) {
      EventTracker.logSelectContentType("儲值完成頁_點擊立即使用");
      activity.goToUsePrepay();
   }

   private static final void onHomeClicked(SuccessAddPrepayActivity activity, View view) {
      EventTracker.logSelectContentType("儲值完成頁_點擊回首頁");
      activity.goHome();
   }

   public final void refreshDisplay() {
      // Each call replaces the previous listeners, so calling refreshDisplay again does not stack
      // handlers.
      this.mRedeemButton.setOnClickListener(view -> onRedeemClicked(this, view));
      this.mHomeButton.setOnClickListener(view -> onHomeClicked(this, view));
      this.mStoreName.setText(this.mPrepayOrder.getStore().getStoreName());

      String text = this.getString(R.string.text_money_text);
      Object[] moneyArgs = new Object[1];
      moneyArgs[0] = this.mPrepayOrder.getPrepay();
      text = String.format(text, Arrays.copyOf(moneyArgs, moneyArgs.length));
      this.mPrepayMoney.setText(text);

      Giveaway giveaway = this.mPrepayOrder.getGiveaway();
      text = this.getString(R.string.text_prepay_detail_total_added_money);
      Object[] addedArgs = new Object[1];
      int giftValue = giveaway.getValue();
      addedArgs[0] = giftValue + this.mPrepayOrder.getPrepay();
      text = String.format(text, Arrays.copyOf(addedArgs, addedArgs.length));
      this.mTotalAddMoney.setText(text);

      text = this.getString(R.string.text_prepay_detail_total_left_money);
      Object[] leftArgs = new Object[1];
      leftArgs[0] = this.mPrepayOrder.getMemberPrepayMoney();
      text = String.format(text, Arrays.copyOf(leftArgs, leftArgs.length));
      this.mTotalLeftMoney.setText(text);

      String expireTime = giveaway.getExpireTime();
      // The expiry string is read with a date-and-time pattern and shown with a date-only pattern
      // that uses dots, so the time part is dropped.
      DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
      DateFormat displayFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.TAIWAN);
      // A gift value of zero or less hides both the bonus amount row and the expiry line.
      if (giveaway.getValue() > 0) {
         this.mExpireDate.setVisibility(View.VISIBLE);
         this.mGiftMoneyLayout.setVisibility(View.VISIBLE);

         text = this.getString(R.string.text_add_money_text);
         Object[] giftArgs = new Object[1];
         giftArgs[0] = giveaway.getValue();
         text = String.format(text, Arrays.copyOf(giftArgs, giftArgs.length));
         this.mGiftMoney.setText(text);

         try {
            // If parsing throws or yields null, the catch keeps expireTime as the raw string, so
            // the line still shows the value as received.
            Date date = sourceFormat.parse(expireTime);
            Objects.requireNonNull(date);
            expireTime = displayFormat.format(date);
         } catch (Exception e) {
            // keep the expire time as received when it cannot be parsed
         }

         text = this.getString(R.string.text_prepay_detail_expire_date_bracket);
         // The bracketed expiry text takes the gift value first and the formatted date second,
         // matching the order of the resource's placeholders.
         Object[] expireArgs = new Object[2];
         expireArgs[0] = giveaway.getValue();
         expireArgs[1] = expireTime;
         text = String.format(text, Arrays.copyOf(expireArgs, expireArgs.length));
         this.mExpireDate.setText(text);
      } else {
         this.mExpireDate.setVisibility(View.GONE);
         this.mGiftMoneyLayout.setVisibility(View.GONE);
      }

      ArrayList<GiftPrepay> gifts = this.mPrepayOrder.getGift();
      // gifts must not be null because isEmpty is called on it directly, and an empty list hides
      // the whole gift section.
      if (!gifts.isEmpty()) {
         this.mGiftLayout.setVisibility(View.VISIBLE);
         StringBuilder builder = new StringBuilder();
         int size = gifts.size();

         for(int i = 0; i < size; ++i) {
            // Every line after the first starts with a break, so two gifts A and B build "▪ A<br>▪
            // B" with no leading or trailing break.
            builder.append(i == 0 ? "▪ " : "<br>▪ ");
            String line = this.getString(R.string.text_prepay_gift_name_and_count);
            Object[] lineArgs = new Object[2];
            GiftPrepay gift = gifts.get(i);
            lineArgs[0] = gift.getName();
            lineArgs[1] = gift.getNumber();
            line = String.format(line, Arrays.copyOf(lineArgs, lineArgs.length));
            builder.append(line);
         }

         // Html.fromHtml turns the <br> separators into real line breaks in the TextView.
         this.mGiftText.setText(Html.fromHtml(builder.toString()));
      } else {
         this.mGiftLayout.setVisibility(View.GONE);
      }
   }

   @Override
   public void onBackPressed() {
      // Back leaves through goHome, which clears this screen from the stack, instead of returning
      // to the page that opened it.
      this.goHome();
   }

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setContentView(R.layout.success_add_prepay_activity);
      // The views must be bound first because loadOrderAndTrack ends in refreshDisplay, which
      // writes to them.
      this.bindViews();
      this.loadOrderAndTrack();
   }
}

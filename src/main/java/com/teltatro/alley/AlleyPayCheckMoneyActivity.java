/*
 * Lets the user enter an amount to pay at a store, choose a discount and an invoice type, and then
 * hands everything to the next checkout screen. onCreate reads the discount data from the intent,
 * picks a credit card, and wires up the views. After that, the text watcher, the credit card
 * switch, applyPayMethod and onActivityResult share and update payMethod, originPrice and
 * discountPrice, and remainingText shows the amount left to pay. Points or coupon discounts come
 * back from SetAlleyPayDiscountActivity under request code 13. Checkout packs the shared state
 * into a Bundle for either the confirm screen or the invoice editor.
 */
package com.teltatro.alley;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.teltatro.alley.data.AlleyPayDiscount;
import com.teltatro.alley.data.CreditCardDiscount;

import analytics.Analytics;
import analytics.EventTracker;
import app.checkout.NumberUtils;

import util.AppUtils;
import util.Logger;

import java.util.ArrayList;

public class AlleyPayCheckMoneyActivity extends BaseActivity implements View.OnClickListener {

	private AlleyPayDiscount alleyPayDiscount;
	private CreditCardDiscount creditCardDiscount;

	// 0: none, 1: points, 2: coupon, 3: credit card discount
	private int payMethod;

	private AlleyPayCheckMoneyActivity activity;
	private EditText moneyInput;
	private TextView payTitle;
	private TextView remainingText;
	private Button checkOutButton;

	private TextView receiptSubtitle;
	private RelativeLayout receiptButton;
	// 5 when the store issues no invoice
	private int invoiceTypeIndex;
	private String[] invoiceTypeNames;

	private LinearLayout moneyLayout;
	private TextView couponSubtitle;
	private View couponButton;
	private TextView creditCardDescription;
	private Switch creditCardSwitch;
	private View checkMark2View;
	private View checkMark3View;

	private int  originPrice;
	private int discountPrice;
	private int pointsUsed;
	private String couponCode;

	/**
	 * Keeps the card with the smallest getDiscountRate, and on ties the earlier one. The list must
	 * hold at least one card, because get(0) on an empty ArrayList throws. A smaller rate means
	 * less to pay, since the amount due is originPrice times the rate.
	 */
	public CreditCardDiscount findLowestRateCreditCard() {
		ArrayList<CreditCardDiscount> card = alleyPayDiscount.getCard();

		CreditCardDiscount lowestRateCreditCard = card.get(0);

		for (int i = 1 ; i < card.size() ; i++) {
			if (lowestRateCreditCard.getDiscountRate() > card.get(i).getDiscountRate()) {
				lowestRateCreditCard = card.get(i);
			}
		}

		return lowestRateCreditCard;
	}

	/**
	 * Returns the saved invoice type from preferences, or 0 when none is stored. initViews uses it
	 * as an index into the invoice name array, so it must be within that array's bounds.
	 */
	public int getInvoiceTypeId(){
		return AppUtils.getInt("pref_invoice_type_id", 0, activity);
	}

	/**
	 * Must run before initViews, which reads both alleyPayDiscount and creditCardDiscount.
	 */
	public void loadDiscountFromIntent() {
		Intent intent = getIntent();
		alleyPayDiscount = (AlleyPayDiscount) intent.getSerializableExtra("alleypay_discount");

		creditCardDiscount = findLowestRateCreditCard();
	}

	public void initViews() {
		moneyInput = findViewById(R.id.money);
		payTitle = findViewById(R.id.text_pay_title);

		String title = String.format(getString(R.string.text_alley_pay_store_name), alleyPayDiscount.getStoreName());

		payTitle.setText(title);


		remainingText = findViewById(R.id.text_order_pay_remaining);

		moneyInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Amounts above 50000 are capped. Writing the capped text back fires this watcher
				// again, but the second pass sees 50000, which is not over the cap, so it stops.
				// For example, typing 60000 leaves 50000.
				if(!TextUtils.isEmpty(moneyInput.getText())){
					originPrice = NumberUtils.parseInt(moneyInput.getText().toString());

					if(originPrice > 50000){
						originPrice = 50000;
						moneyInput.setText(String.valueOf(50000));
					}
				}else{
					originPrice = 0;
				}

				int remaining = originPrice;

				// Any change to the amount drops a points or coupon choice back to method 0 with
				// no discount. applyPayMethod(0) also shows the full amount, which the last line
				// repeats.
				if (payMethod == 1 ||
						payMethod == 2) {

					applyPayMethod(0);
					discountPrice = 0;

				} else if (payMethod == 3) {

					// With the card discount, an amount of 1000 at rate 0.85 leaves 850 to pay and
					// a discountPrice of 150. The int cast truncates any fraction.
					remaining = (int)(originPrice * creditCardDiscount.getDiscountRate());
					discountPrice = originPrice - remaining;
				}
				remainingText.setText(String.valueOf(remaining));
			}
		});

		moneyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, boolean hasFocus) {
				if (hasFocus) {
					EditText editText = (EditText) v;

					String moneyNow = editText.getText().toString().trim();

					// Clears a lone "0" when the field gains focus, so that typed digits do not
					// follow the zero.
					if (moneyNow.length() == 1 && moneyNow.indexOf("0") == 0) {
						editText.setText("");
					}

					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(v, 0);
						}
					}, 100);


				} else {
					// On losing focus, an empty field gets "0" back, and the watcher then sets
					// originPrice to 0.
					if (moneyInput.getText().length() == 0) {
						moneyInput.setText("0");
					}

					//隱藏鍵盤
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		moneyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done moves focus to moneyLayout, which triggers the focus-lost branch above and
				// hides the keyboard. Returning false leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					moneyLayout.setFocusableInTouchMode(true);
					moneyLayout.requestFocus();
				}
				return false;
			}
		});

		checkOutButton = findViewById(R.id.btn_order_check_out);
		checkOutButton.setOnClickListener(this);

		couponButton = findViewById(R.id.button_coupon);
		couponButton.setOnClickListener(this);

		receiptButton = findViewById(R.id.button_receipt);
		receiptSubtitle = findViewById(R.id.receipt_subtitle);

		// Only a store with useInvoice 1 gets a clickable receipt row. invoiceTypeNames is loaded
		// only on this branch, and the receipt dialog is the only code that reads it.
		if (alleyPayDiscount.getUseInvoice() == 1) {
			receiptButton.setOnClickListener(this);
			invoiceTypeIndex = getInvoiceTypeId();

			invoiceTypeNames = getResources().getStringArray(R.array.array_invoice_type_display);
			receiptSubtitle.setText(invoiceTypeNames[invoiceTypeIndex]);
		} else {
			receiptSubtitle.setText(R.string.text_no_invoice);
			findViewById(R.id.imageView4).setVisibility(View.INVISIBLE);
			// Index 5 means no invoice. Checkout sends an empty invoiceType for it and goes
			// straight to the confirm screen.
			invoiceTypeIndex = 5;
		}

		moneyLayout = findViewById(R.id.money_layout);
		moneyLayout.setOnClickListener(this);

		couponSubtitle = findViewById(R.id.coupon_subtitle);
		checkMark2View = findViewById(R.id.image_check2);
		checkMark3View = findViewById(R.id.image_check3);

		creditCardSwitch = findViewById(R.id.credit_card_switch);
		// Checking the switch selects method 3. Unchecking resets to 0 only when method 3 is
		// active, because applyPayMethod(1 or 2) calls setChecked(false). That call fires this
		// listener, and without the guard it would wipe the points or coupon choice.
		creditCardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					payMethod = 3;
				} else {
					if (payMethod != 3){
						return;
					}

					payMethod = 0;
				}

				applyPayMethod(payMethod);
			}
		});

		creditCardDescription = findViewById(R.id.credit_card_discount_description);

		if (creditCardDiscount.getDesc().isEmpty()) {
			creditCardDescription.setVisibility(View.GONE);
		} else {
			creditCardDescription.setVisibility(View.VISIBLE);
			creditCardDescription.setText(creditCardDiscount.getDesc());
		}

		// The screen opens with the card discount selected. originPrice is still 0 here, so the
		// amount shown is 0.
		applyPayMethod(3);
		moneyInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				moneyInput.setFocusableInTouchMode(true);
				moneyInput.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(moneyInput, 0);
			}
		}, 100);
	}

	/**
	 * Sets payMethod and refreshes the check marks, subtitle and amount shown. For methods 1 and 2
	 * it keeps the discountPrice already set by onActivityResult. Any value other than 0 to 3 is
	 * stored, but the UI is not touched.
	 */
	public void applyPayMethod(int payMethod) {
		this.payMethod = payMethod;

		String couponSubtitleText;

		if (payMethod == 0) {
			couponSubtitleText = getString(R.string.text_unused);
			checkMark2View.setVisibility(View.INVISIBLE);
			checkMark3View.setVisibility(View.INVISIBLE);
			remainingText.setText(String.valueOf(originPrice));

			discountPrice = 0;

		} else if (payMethod == 1) {
			couponSubtitleText = String.format(getString(R.string.text_discount_point), discountPrice);
			creditCardSwitch.setChecked(false);
			checkMark2View.setVisibility(View.VISIBLE);
			checkMark3View.setVisibility(View.INVISIBLE);

		} else if (payMethod == 2) {
			couponSubtitleText = String.format(getString(R.string.text_discount_coupon), discountPrice);
			creditCardSwitch.setChecked(false);
			checkMark2View.setVisibility(View.VISIBLE);
			checkMark3View.setVisibility(View.INVISIBLE);


		} else if (payMethod == 3) {
			couponSubtitleText = getString(R.string.text_discount_credit_card);
			checkMark2View.setVisibility(View.INVISIBLE);
			checkMark3View.setVisibility(View.VISIBLE);

			// discountMoney holds the amount left to pay. discountPrice is the difference from
			// originPrice, as in the text watcher.
			int discountMoney = (int)(originPrice * creditCardDiscount.getDiscountRate());
			discountPrice = originPrice - discountMoney;

			remainingText.setText(String.valueOf(discountMoney));

		} else {
			return;
		}

		couponSubtitle.setText(couponSubtitleText);
	}

	/**
	 * Handles the result of SetAlleyPayDiscountActivity, started with code 13. A nonzero state
	 * takes over that discount: for example, an amount of 500 with a discount of 50 shows 450.
	 * State 0 clears a points or coupon discount. State 0 in any other case leaves everything
	 * unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 13) {
			if (resultCode == Activity.RESULT_OK) {
				int discountState = intent.getIntExtra("alleypay_discount_state", 0);

				if (discountState != 0) {
					payMethod = discountState;
					discountPrice = intent.getIntExtra("discount_price", 0);
					pointsUsed = intent.getIntExtra("point", 0);
					couponCode = intent.getStringExtra("coupon_code");

					int remaining = originPrice - discountPrice;
					remainingText.setText(String.valueOf(remaining));
				} else if (payMethod == 2 ||
						payMethod == 1) {

					discountPrice = 0;
					remainingText.setText(String.valueOf(originPrice));
				} else {
					return;
				}

				applyPayMethod(discountState);
			}
		}
	}

	@Override
	public void onClick(View v) {

		// The chosen row index becomes invoiceTypeIndex and drives both the analytics label and
		// the next screen at checkout.
		if (v == receiptButton) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setTitle(R.string.text_hint_invoice_select);

			alertDialogBuilder.setItems(R.array.array_invoice_type_display, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					invoiceTypeIndex = which;
					receiptSubtitle.setText(invoiceTypeNames[invoiceTypeIndex]);
					EventTracker.logSelectContentNamed("快付結帳_發票類型", invoiceTypeNames[invoiceTypeIndex]);
				}
			});

			alertDialogBuilder.show();
		} else if (v == checkOutButton) {

			// Index 5, or any other index not listed, logs no receipt event.
			if (invoiceTypeIndex == 3) {
				Analytics.trackEvent(getString(R.string.ga_category_alleypay),getString(R.string.ga_action_receipt),getString(R.string.ga_label_receipt_donate));
			} else if (invoiceTypeIndex == 0) {
				Analytics.trackEvent(getString(R.string.ga_category_alleypay),getString(R.string.ga_action_receipt),getString(R.string.ga_label_receipt_device));
			} else if (invoiceTypeIndex == 2) {
				Analytics.trackEvent(getString(R.string.ga_category_alleypay),getString(R.string.ga_action_receipt),getString(R.string.ga_label_receipt_e_cellphone));
			} else if (invoiceTypeIndex == 4) {
				Analytics.trackEvent(getString(R.string.ga_category_alleypay),getString(R.string.ga_action_receipt),getString(R.string.ga_label_receipt_e_person));
			} else if (invoiceTypeIndex == 1) {
				Analytics.trackEvent(getString(R.string.ga_category_alleypay),getString(R.string.ga_action_receipt),getString(R.string.ga_label_receipt_paper));
			}

			// Amounts from 0 to 9 are rejected with a dialog, and nothing is sent on.
			if (originPrice < 10 && originPrice >= 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.error_check_order_not_enough_remaining_title));
				builder.setMessage(getString(R.string.error_alley_pay_price_min_message));
				builder.setPositiveButton(getString(android.R.string.ok), null);
				builder.show();

				return;
			}

			String invoiceTypes[] = getResources().getStringArray(R.array.array_invoice_type_value);

			String invoiceType = "";
			// An index outside the value array falls back to the first value.
			if(invoiceTypeIndex != 5){
				if(invoiceTypeIndex >= 0 && invoiceTypes.length > invoiceTypeIndex){
					invoiceType = invoiceTypes[invoiceTypeIndex];
				}else{
					invoiceType = invoiceTypes[0];
				}
			}

			Analytics.trackEvent(getString(R.string.ga_category_alleypay),getString(R.string.ga_action_alleypay_check));

			Bundle recordBundle = new Bundle();
			recordBundle.putString("orderSN", getIntent().getStringExtra("orderSN"));
			recordBundle.putSerializable("alleypay_discount", alleyPayDiscount);
			recordBundle.putInt("invoice_type", invoiceTypeIndex);
			recordBundle.putInt("extra_pay_type", 2);

			recordBundle.putInt("origin_price", originPrice);
			recordBundle.putInt("discount_price", discountPrice);
			recordBundle.putString("coupon_code", couponCode);
			recordBundle.putInt("point", pointsUsed);
			recordBundle.putInt("alleypay_discount_state", payMethod);
			// payPrice is the amount after the discount: for example, 1000 minus 150 gives "850".
			recordBundle.putString("payPrice", String.valueOf(originPrice - discountPrice));

			recordBundle.putString("invoiceType", invoiceType);

			if (payMethod == 3) {
				recordBundle.putString("alleypay_card_id", creditCardDiscount.getCardId());
				Analytics.trackEvent(getString(R.string.ga_category_alleypay),getString(R.string.ga_action_preference), getString(R.string.ga_label_preference_creditcard));
			}

			Intent intentAlley;
			// Invoice types 3 and 5 skip the invoice editor and go straight to price confirmation.
			if (invoiceTypeIndex == 3 || invoiceTypeIndex == 5) {
				intentAlley = new Intent(activity, AlleyPayConfirmPriceActivity.class);
			} else {
				intentAlley = new Intent(activity, InvoiceEditActivity.class);
			}
			intentAlley.putExtras(recordBundle);
			startActivity(intentAlley);

		} else if (v == couponButton) {
			// Uses the same minimum of 10 before the discount screen can open.
			if (originPrice < 10 && originPrice >= 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.error_check_order_not_enough_remaining_title));
				builder.setMessage(getString(R.string.error_alley_pay_price_min_message));
				builder.setPositiveButton(getString(android.R.string.ok), null);
				builder.show();

				return;
			}

			Intent intentAlley = new Intent(activity, SetAlleyPayDiscountActivity.class);

			intentAlley.putExtra("origin_price", originPrice);
			intentAlley.putExtra("alleypay_discount_state", payMethod);
			intentAlley.putExtra("coupon_code", couponCode);
			intentAlley.putExtra("discount_price", discountPrice);

			intentAlley.putExtra("alleypay_discount", alleyPayDiscount);
			startActivityForResult(intentAlley, 13);

		} else if (v == moneyLayout) {
			// Tapping the amount area puts focus back on the input and shows the keyboard.
			moneyInput.setFocusableInTouchMode(true);
			moneyInput.requestFocus();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(moneyInput, 0);
		}
	}

	/**
	 * activity must be set before initViews, since its listeners use it for system services and
	 * dialogs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.log(tag, "onCreate()");
		super.onCreate(savedInstanceState);
		activity = this;

		setContentView(R.layout.alleypay_checkmoney_activity);

		setToolbarTitle(R.string.title_alley_pay_input_check_out);

		loadDiscountFromIntent();
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.log(tag, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toolbar home button behaves like the back key.
		if (id == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}
}

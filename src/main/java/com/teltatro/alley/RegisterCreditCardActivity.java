/*
 * Lets the user enter a 16-digit card as four 4-character groups plus a name and an MM/YY expiry,
 * with a live preview of the last group, name, expiry and card brand. CardForm finds the input
 * views and fills the spinners, numberWatcher moves focus between groups and picks the brand
 * image, and the prefilled flag ties the stored-card prefill to onFocusChange, which wipes it. On
 * confirm, isInputValid copies the form into fields that build a CreditCard. When
 * pay_password_procedure is 1, that card goes to SMS verification. Otherwise it is sent to the
 * register API, saved locally on status "200", and returned to the caller as the activity result.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.CreditCard;

import java.util.ArrayList;
import java.util.Calendar;

import analytics.Analytics;
import analytics.EventTracker;
import api.AlleyApi;
import app.callback.ResponseHandler;
import exceptions.ApiException;
import json.JsonParser;
import util.AppUtils;
import app.checkout.MemberKeys;
import app.checkout.NumberUtils;
import app.checkout.PayTypePreference;
import app.checkout.PaymentManager;

public class RegisterCreditCardActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener {
	/**
	 * Set to this in onCreate before bindViews, because CardForm's spinner adapters and every
	 * dialog are built with it.
	 */
	private BaseActivity activity;
	private Button registerButton;
	private CardForm cardForm;
	private String cardNumber;
	private String expiryDate;
	private String cardName;
	private boolean setAsPrimary;
	private TextView lastNumberView;
	private TextView nameView;
	private TextView expiryView;
	private ImageView cardTypeView;
	/**
	 * Two-digit year labels shown by the year spinner; setExpiryFromString looks stored years up
	 * here by value.
	 */
	private ArrayList<String> years;
	/**
	 * The pay_password_procedure extra (0 when absent); 1 switches to the prefilled, verify-by-SMS
	 * flow.
	 */
	private int payProcedure;
	private CreditCard card;
	private ImageView primaryMarkView;
	/**
	 * Makes the card-name analytics event fire at most once per activity instance, not on every
	 * keystroke.
	 */
	private boolean cardNameTracked = false;
	/**
	 * True only while the number fields hold the decrypted stored card; it blocks focus
	 * auto-advance and tells onFocusChange to wipe the fields.
	 */
	private boolean prefilled = false;

	// Decrypts a stored value with the key derived from the member info.
	private String decrypt(String input) throws Exception {
		return AppUtils.decrypt(input, MemberKeys.createKey(activity.getMemberInfo()));
	}

	/**
	 * Throws when no expiry is stored, so prefillFromPayment's catch skips the whole prefill
	 * instead of decrypting a null.
	 */
	private String loadExpiryDate() throws Exception {
		if (AppUtils.getString("pref_credit_card_expire_date", activity) == null) {
			throw new Exception();
		}

		return decrypt(AppUtils.getString("pref_credit_card_expire_date", activity));
	}

	private String loadCardNumber() throws Exception {
		if (AppUtils.getString("pref_credit_card_num", activity) == null) {
			throw new Exception();
		}

		return decrypt(AppUtils.getString("pref_credit_card_num", activity));
	}

	// Expects "MMYY".
	private void setExpiryFromString(String s) {
		// For "MMYY" such as "0327", month "03" parses to 3 and selects index 2, and year "27"
		// selects its index in years. A year missing from the list leaves the year spinner where
		// it was.
		cardForm.monthSpinner.setSelection(NumberUtils.parseInt(s.substring(0, 2)) - 1);
		int year = years.indexOf(s.substring(2));
		if (year != -1) {
			cardForm.yearSpinner.setSelection(year);
		}
	}

	/**
	 * Needs at least 12 characters; a 16-digit number splits into groups 0-4, 4-8, 8-12 and
	 * 12-end. Groups one to three are masked, and the last group stays visible and is copied into
	 * the preview.
	 */
	private void setCardNumberFromString(String s) {
		cardForm.numberPart1.setText(s.substring(0, 4));
		cardForm.numberPart1.setTransformationMethod(PasswordTransformationMethod.getInstance());
		cardForm.numberPart2.setText(s.substring(4, 8));
		cardForm.numberPart2.setTransformationMethod(PasswordTransformationMethod.getInstance());
		cardForm.numberPart3.setText(s.substring(8, 12));
		cardForm.numberPart3.setTransformationMethod(PasswordTransformationMethod.getInstance());
		cardForm.numberPart4.setText(s.substring(12));

		lastNumberView.setText(cardForm.numberPart4.getText());
	}

	/**
	 * Also stores the form into cardNumber, expiryDate, cardName and setAsPrimary, which onClick
	 * reads to build the card, so it must run before them. For example, months "03" and years "27"
	 * give expiryDate "0327", length 4.
	 */
	private boolean isInputValid() {
		String number1 = cardForm.numberPart1.getText().toString();
		String number2 = cardForm.numberPart2.getText().toString();
		String number3 = cardForm.numberPart3.getText().toString();
		String number4 = cardForm.numberPart4.getText().toString();
		expiryDate = (String) cardForm.monthSpinner.getSelectedItem() + (String)
			cardForm.yearSpinner.getSelectedItem();
		cardNumber = number1 + number2 + number3 + number4;

		cardName = cardForm.cardNameField.getText().toString();
		setAsPrimary = cardForm.primaryCheckBox.isChecked();

		return (cardNumber.length() == 16 && expiryDate.length() == 4 && !cardName.isEmpty());
	}

	// Returns "1" for MasterCard, "2" for Visa, "3" for JCB and "4" for any other card.
	public String detectCardType(String text) {
		String 	cardType = "";
		// Text needs at least one character, and four when it starts with 1, 2 or 3, or substring
		// throws. numberWatcher calls this only once the first group has 4 characters.
		int 	firstDigit = NumberUtils.parseInt(text.substring(0, 1));

		switch(firstDigit) {
			case 4:
				cardType = "2";
				break;

			case 5:
				int cardMCtype = NumberUtils.parseInt(text.substring(0, 2));

				if (cardMCtype >= 51 && cardMCtype <= 55) {
					cardType = "1";
				}
				break;

			case 1:
			case 2:
			case 3:
				int cardJCBtype = NumberUtils.parseInt(text.substring(0, 4));
				if (firstDigit == 1) {
					if (text.startsWith("1800")) {
						cardType = "3";
					}
				} else if (firstDigit == 2) {
					if (text.startsWith("2131")) {
						cardType = "3";
					}
				} else if (firstDigit == 3) {
					if (cardJCBtype >= 3528 && cardJCBtype <= 3589) {
						cardType = "3";
					}
				}

				break;
		}

		if (cardType.equals("")) {
			cardType = "4";
		}

		return cardType;
	}

	/**
	 * Runs after bindViews, since it fills cardForm's views and uses the years list built there.
	 * Decryption or lookup failures are swallowed, leaving an empty form with prefilled still
	 * false.
	 */
	public void prefillFromPayment() {
		payProcedure = getIntent().getIntExtra("pay_password_procedure", 0);

		if (payProcedure == 1) {
			// In the payment flow the primary flag can't be changed, so setAsPrimary keeps the
			// checkbox's current state.
			cardForm.primaryCheckBox.setEnabled(false);

			try {
				String cardNumber = loadCardNumber();
				String expiry = loadExpiryDate();
				setCardNumberFromString(cardNumber);
				setExpiryFromString(expiry);

				// Set only after both values load and fill the form; a failure on either one
				// leaves it false.
				prefilled = true;
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * One shared numberWatcher serves all five text fields, and it finds which field changed by
	 * checking which one has focus.
	 */
	public void bindViews() {
		cardForm = new CardForm();
		cardForm.numberPart1.addTextChangedListener(numberWatcher);
		cardForm.numberPart2.addTextChangedListener(numberWatcher);
		cardForm.numberPart3.addTextChangedListener(numberWatcher);
		cardForm.numberPart4.addTextChangedListener(numberWatcher);
		cardForm.cardNameField.addTextChangedListener(numberWatcher);

		cardForm.monthSpinner.setOnItemSelectedListener(expiryListener);
		cardForm.yearSpinner.setOnItemSelectedListener(expiryListener);

		registerButton = findViewById(R.id.button_register);
		registerButton.setOnClickListener(this);

		cardForm.numberPart1.setOnFocusChangeListener(this);
		cardForm.numberPart2.setOnFocusChangeListener(this);
		cardForm.numberPart3.setOnFocusChangeListener(this);
		cardForm.numberPart4.setOnFocusChangeListener(this);

		lastNumberView = findViewById(R.id.card_last_number);
		nameView = findViewById(R.id.card_name);
		expiryView = findViewById(R.id.card_expiry_date);
		cardTypeView = findViewById(R.id.card_type);
		primaryMarkView = findViewById(R.id.main_card_mark);

		bindCardNameListener();
	}

	public void bindCardNameListener() {
		cardForm.cardNameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int begin, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int begin, int count, int before) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!cardNameTracked) {
					Analytics.trackEvent(getString(R.string.ga_category_alleypay),
							getString(R.string.ga_action_alley_pay_register),
							getString(R.string.ga_label_alley_pay_card_name));
					cardNameTracked = true;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == registerButton) {
			if (isInputValid()) {
				// Both branches first build the same CreditCard, stamped with
				// PaymentManager.currentTimestamp() and 1 or 0 for primary.
				EventTracker.logEvent("註冊卡片_確認");

				int isPrimary = setAsPrimary ? 1 : 0;
				card = new CreditCard(cardName, cardNumber, expiryDate, PaymentManager.currentTimestamp(),
						isPrimary);

				// Without the payment procedure, the card is registered through the API and the
				// result comes back asynchronously in onSuccess2.
				if (payProcedure != 1) {
					try {
						showProgress();
						AlleyApi.getInstance().registerCreditCard(card, new ResponseHandler() {

							@Override
							public void onSuccess2(String response) {
								BaseResponse resp = new JsonParser().fromJson(response,
										BaseResponse.class);
								// Only status "200" counts as success: the pay type preference is
								// set to 3, the card is saved locally, and a non-cancelable dialog
								// hands the card back with RESULT_OK before finishing.
								if (resp.getStatus().equals("200")) {
									new PayTypePreference(activity)
											.setPayType(3);

									try {
										hideProgress();
										PaymentManager.saveCreditCard(card);
										new AlertDialog.Builder(activity)
												.setMessage(R.string.message_register_card_success)
												.setCancelable(false).setPositiveButton(R.string.confirm,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog,
																		int which) {
																	Intent intent = new Intent();
																	Bundle bundle = new Bundle();
																	bundle.putParcelable(
																			"current_credit_card",
																			card);
																	intent.putExtras(bundle);

																	setResult(RESULT_OK, intent);

																	finish();
																}
															}).show();
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									hideProgress();
									new AlertDialog.Builder(activity).setTitle(R.string.error_error_title)
											.setPositiveButton(R.string.confirm, null).show();
								}
							}

						});
					}
					catch (ApiException e) {
						hideProgress();
						e.printStackTrace();
						new AlertDialog.Builder(activity).setTitle(R.string.error_error_title)
								.setPositiveButton(R.string.confirm, null).show();
					}
				} else {
					Analytics.trackEvent(getString(R.string.ga_category_alleypay),
							getString(R.string.ga_action_alley_pay_register),
							getString(R.string.ga_label_alley_pay_confirm_card));

					// payProcedure can only be 1 when the launching intent carried extras, so this
					// bundle exists. The card is added to it and the rest of the incoming extras
					// are forwarded.
					Bundle bundle = getIntent().getExtras();
					bundle.putParcelable("current_credit_card", card);
					Intent intent = new Intent(this, AlleyPayVerifySMSActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.error_error_title).setPositiveButton(R.string.confirm, null);

				// Number length is checked first, then the name. If both pass, the dialog shows
				// only its title.
				if(cardNumber.length() < 16) {
					builder.setMessage(R.string.error_card_number_error);
				} else if(TextUtils.isEmpty(cardName)) {
					builder.setMessage(R.string.error_card_name_empty_error);
				}

				builder.show();
			}
		}
	}

	private TextWatcher numberWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Walks numberFields to the focused field, handles it, then breaks out of the loop. Text
		// set while no field has focus gets no preview, advance or brand update.
		@Override
		public void afterTextChanged(Editable s) {
			for (int x = 0; x < cardForm.numberFields.length; x++) {
				EditText current = cardForm.numberFields[x];

				if (current.hasFocus()) {
					if (current == cardForm.numberPart4) {
						lastNumberView.setText(current.getText());
					}
					else if (current == cardForm.cardNameField) {
						nameView.setText(current.getText());
					}

					// Every field except the last (the name field) moves focus on once it reaches
					// 4 characters, so the fourth group leads into the name. The move is skipped
					// while prefilled.
					if (x < cardForm.numberFields.length - 1) {
						if (current.getText().length() == 4 && !prefilled) {
							cardForm.numberFields[x + 1].setFocusableInTouchMode(true);
							cardForm.numberFields[x + 1].requestFocus();
						}
					}

					// numberFields has 5 entries, so this compares against 4: the brand is
					// detected only once group one is complete. Code "4" matches no case, so the
					// last brand image stays shown.
					if (current.getText().length() == cardForm.numberFields.length - 1
							&& current == cardForm.numberPart1) {

						switch (detectCardType(cardForm.numberPart1.getText().toString())) {
							case "1":
								cardTypeView.setBackgroundResource(R.drawable.mastercard_l);
								break;
							case "2":
								cardTypeView.setBackgroundResource(R.drawable.visacard_l);
								break;
							case "3":
								cardTypeView.setBackgroundResource(R.drawable.jcbcard_l);
								break;
						}
					}

					break;
				}
			}
		}
	};

	/**
	 * Both spinners share this listener and always read both selections, giving a preview such as
	 * "03/27".
	 */
	private AdapterView.OnItemSelectedListener expiryListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String month = (String)(cardForm.monthSpinner.getSelectedItem());
			String year = (String)(cardForm.yearSpinner.getSelectedItem());
			expiryView.setText(String.format("%s/%s", month, year));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Must be built after setContentView, because its constructor finds every input view and fills
	 * the spinners.
	 */
	private class CardForm {
		public EditText numberPart1;
		public EditText numberPart2;
		public EditText numberPart3;
		public EditText numberPart4;
		public EditText cardNameField;
		/**
		 * Order matters: numberWatcher uses index x + 1 as the next field to focus.
		 */
		public EditText numberFields[];

		public Spinner yearSpinner;
		public Spinner monthSpinner;
		public CheckBox primaryCheckBox;

		public CardForm() {
			numberPart1 = findViewById(R.id.edit_cardNum1);
			numberPart2 = findViewById(R.id.edit_cardNum2);
			numberPart3 = findViewById(R.id.edit_cardNum3);
			numberPart4 = findViewById(R.id.edit_cardNum4);
			cardNameField = findViewById(R.id.edit_card_name);
			numberFields = new EditText[] { numberPart1, numberPart2, numberPart3, numberPart4,
					cardNameField };

			yearSpinner = findViewById(R.id.expiry_year);
			monthSpinner = findViewById(R.id.expiry_month);

			primaryCheckBox = findViewById(R.id.check_set_primary_card);
			primaryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// INVISIBLE, not GONE, so the preview card's layout keeps its shape when the
					// mark is hidden.
					int visibility = isChecked ? View.VISIBLE : View.INVISIBLE;
					primaryMarkView.setVisibility(visibility);
				}
			});

			// adapter setup
			Calendar now = Calendar.getInstance();
			// Thirty labels starting at YEAR % 100; if that is 40, the list runs "40" to "69".
			years = new ArrayList<>();
			for (int i = 0; i < 30; i++) {
				years.add(String.format("%02d", (now.get(Calendar.YEAR) % 100) + i));
			}
			yearSpinner.setAdapter(new ArrayAdapter<>(activity,
				R.layout.alleypay_register_card_spinner_item, years));

			String[] months = new String[12];
			for (int i = 0; i < 12; i++) {
				// Labels "01" to "12", so position i stands for month i + 1, which
				// setExpiryFromString relies on.
				months[i] = String.format("%02d", i + 1);
			}
			monthSpinner.setAdapter(new ArrayAdapter<>(activity,
				R.layout.alleypay_register_card_spinner_item, months));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alleypay_register_card_activity);
		activity = this;

		setToolbarTitle(R.string.title_register_credit_card);

		bindViews();
		prefillFromPayment();
	}

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
		// Fires on both focus gain and loss. While prefilled, touching any number group clears all
		// four groups and unmasks them, so the user must type a full number; the flag is then
		// cleared for good.
		if (v == cardForm.numberPart1 || v == cardForm.numberPart2 || v == cardForm.numberPart3 ||
				v == cardForm.numberPart4) {

			if (prefilled) {
				cardForm.numberPart1.setText("");
				cardForm.numberPart1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

				cardForm.numberPart2.setText("");
				cardForm.numberPart2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

				cardForm.numberPart3.setText("");
				cardForm.numberPart3.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

				cardForm.numberPart4.setText("");
				cardForm.numberPart4.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}

			prefilled = false;
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Home acts like Back, and the event is still passed to the superclass afterwards.
    	switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
    	}

        return super.onOptionsItemSelected(item);
    }

}

/*
 * Shows the user's saved credit cards in a list and offers buttons to add a card, set the pay
 * password and turn fingerprint payment on or off. The host calls onCreateView first, which stores
 * the activity and root view; onActivityCreated then reads fingerprint support, loads the cards,
 * binds the adapter and wires up the views, in that order. The creditCards field is shared by the
 * adapter, the click handlers and onActivityResult. Results from the card, password and detail
 * screens update that field, and the list is copied back into the host activity's result.
 */
package app.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teltatro.alley.AlleyPayCardDetailActivity;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.RegisterCreditCardActivity;
import com.teltatro.alley.SetAlleypayPasswordActivity;
import com.teltatro.alley.data.CreditCard;
import com.teltatro.alley.layout.item.CreditCardView;

import app.checkout.PaymentManager;
import app.dialog.FingerprintDialogFragment;
import analytics.Analytics;
import analytics.EventTracker;
import exceptions.CardLoadException;

import java.util.ArrayList;

/**
 * List screen that also serves as the fingerprint dialog's callback, so authentication outcomes
 * come back through onAuthSuccess, onCancelClick and onAuthDismiss.
 */
@SuppressLint("NewApi")
public class AlleyPayMainFragment extends BaseFragment implements FingerprintDialogFragment.Callback  {

    private final String TAG = AlleyPayMainFragment.class.getSimpleName();
    private View addCardButton;
    private BaseActivity activity;
    /**
     * Backing list for the adapter; it is replaced wholesale after some results, and the adapter
     * always reads this field rather than keeping its own copy.
     */
    private ArrayList<CreditCard> creditCards;
    private CreditCardView cardListView;
    private CreditCardAdapter adapter;
    private View setPasswordButton;
    private View fingerprintSettingView;
    private Switch fingerprintSwitch;
    /**
     * Both flags start false and are only ever set to true, by checkFingerprintSupport; initViews
     * reads them to decide what the fingerprint row does.
     */
    private boolean hasFingerprintHardware;
    private boolean hasFingerprintEnrolled;
    private FingerprintManager fingerprintManager;
    /**
     * Leaves both flags false below API 23 or when USE_FINGERPRINT is not granted. If a query
     * throws, the enrolled flag is forced false, but the hardware flag keeps any true value
     * already set.
     */
    private void checkFingerprintSupport() {
        // Make sure it's running on Marshmallow or higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

        // The hardware and enrollment checks are independent, so a device can report hardware with
        // nothing enrolled; initViews then shows the row but offers the settings dialog.
        try {
            if (fingerprintManager.isHardwareDetected()) {
                hasFingerprintHardware = true;
            }
            if (fingerprintManager.hasEnrolledFingerprints()) {
                hasFingerprintEnrolled = true;
            }
        } catch (Exception e) {
            hasFingerprintEnrolled = false;
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable prompt with no crypto object, so the user must either authenticate or
     * press cancel; the outcome arrives through onAuthSuccess or onCancelClick on this fragment.
     */
    private void showFingerprintEnrollDialog() {
        FingerprintDialogFragment fp = FingerprintDialogFragment.newInstance(
                getString(R.string.fingerprint_new_comer_title),
                getString(R.string.fingerprint_enable_alley_quick_pay),
                getString(R.string.fingerprint_hint)
        );
        fp.setCallback(this);
        fp.setCryptoObject(null);
        fp.setCancelable(false);
        fp.show(activity.getFragmentManager(), "fingerprint");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initCallbacks();
        // Must run before initViews, which reads the flags set here, and after onCreateView, which
        // supplies the activity it uses.
        checkFingerprintSupport();
        // Loads creditCards and binds the adapter before initViews, whose handlers and password
        // check iterate the list.
        readArguments();
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the register screen started with request 10: the returned card is appended to
        // the list.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            CreditCard card = data.getExtras().getParcelable("current_credit_card");
            if (card == null) return;
            // When the new card is flagged main, every existing card is cleared first, so after
            // the append the new card is the only one in the list with the flag set.
            if (card.getIsMain() == 1) {
                for (CreditCard creditCard : creditCards) {
                    creditCard.setIsMain(0);
                }
            }
            creditCards.add(card);
            adapter.notifyDataSetChanged();

        } else if (requestCode == 11) {
            if (resultCode == 2) {
                // Replaces the field with the list sent back by the detail screen; because the
                // adapter reads the field, notifying it is enough to redraw.
                creditCards = data.getExtras().getParcelableArrayList("credit_card_list");
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 12) {
            if (resultCode == 3) {
                try {
                    // Reloads from PaymentManager after the password screen started with request
                    // 12; if loading throws, the previous list stays on screen.
                    creditCards = PaymentManager.loadCreditCards();
                    adapter.notifyDataSetChanged();
                } catch (CardLoadException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs for every request code: whenever an intent came back, the current list is written
        // into it and forwarded as the host activity's result with the same result code.
        if (data != null) {
            data.putExtra("credit_card_list", creditCards);
            activity.setResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        // rootView is the inherited field that readArguments and initViews later search for child
        // views.
        return rootView = inflater.inflate(R.layout.alleypay_main_fragment, container, false);
    }

    /**
     * Dismissal leaves the switch and the stored setting as they are.
     */
    @Override
    public void onAuthDismiss() {

    }

    @Override
    public void initViews() {
        super.initViews();

        addCardButton = rootView.findViewById(R.id.add_credit_card);
        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.trackEvent(getString(R.string.ga_category_alleypay),
                        getString(R.string.ga_action_alley_pay_register), getString(R.string.ga_label_alley_pay_setting_credit_card));
                EventTracker.logSelectContentType("券券快付_新增信用卡");
                // Status 1 or 2 opens card registration for a result under request 10; status 0
                // opens password setup with procedure 1 and expects no result. Any other status
                // makes the button do nothing.
                if (PaymentManager.getPayPasswordStatus() == 1
                        || PaymentManager.getPayPasswordStatus() == 2) {
                    Intent intent = new Intent(getActivity(), RegisterCreditCardActivity.class);
                    startActivityForResult(intent, 10);
                } else if (PaymentManager.getPayPasswordStatus() == 0) {
                    Intent intent = new Intent(getActivity(), SetAlleypayPasswordActivity.class);
                    intent.putExtra("pay_password_procedure", 1);
                    startActivity(intent);
                }
            }
        });

        setPasswordButton = rootView.findViewById(R.id.set_alley_password);
        setPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.logSelectContentType("券券快付_設定密碼");
                Intent intent = new Intent(getActivity(), SetAlleypayPasswordActivity.class);
                // Without a password (status 0) setup starts as procedure 1; otherwise the same
                // screen is started under request 12, whose result triggers a reload of the cards.
                if (PaymentManager.getPayPasswordStatus() == 0) {
                    intent.putExtra("pay_password_procedure", 1);
                    startActivity(intent);
                } else {
                    startActivityForResult(intent, 12);
                }
            }
        });
        fingerprintSettingView = rootView.findViewById(R.id.set_fingerprint);
        // The fingerprint row and its switch are only set up when hardware was detected.
        if (hasFingerprintHardware) {
            fingerprintSettingView.setVisibility(View.VISIBLE);
            fingerprintSwitch = rootView.findViewById(R.id.fingerprint_switch);
            // The stored state is applied before the listener is attached, so restoring it does
            // not trigger the enable flow.
            if (PaymentManager.isFingerprintEnabled() ) {
                fingerprintSwitch.setChecked(true);
            }
            fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // With no cards, enabling is refused; the dialog's OK unchecks the switch,
                        // which re-enters this listener with false and stores fingerprint as
                        // disabled.
                        if (creditCards.size() < 1) {
                            new AlertDialog.Builder(activity)
                                    .setMessage(R.string.no_alleypay)
                                    .setPositiveButton(getString(android.R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    fingerprintSwitch.setChecked(false);
                                                }
                                            })
                                    .setCancelable(false)
                                    .show();
                            return;
                        }
                        // Checking the switch does not store anything yet; the setting becomes
                        // true only when onAuthSuccess runs after the dialog.
                        if (hasFingerprintEnrolled) {
                            showFingerprintEnrollDialog();
                            EventTracker.logSelectContentType("券券快付_使用bio ID");
                        } else {
                            new AlertDialog.Builder(activity)
                                    .setMessage(R.string.no_fingerprint)
                                    .setNegativeButton(R.string.text_cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    fingerprintSwitch.setChecked(false);
                                                }
                                            })
                                    .setPositiveButton(getString(android.R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Open settings
                                                    activity.startActivityForResult(
                                                            new Intent(Settings.ACTION_SECURITY_SETTINGS), 0);
                                                    // Opening security settings also unchecks the
                                                    // switch, so after enrolling the user has to turn it
                                                    // on again.
                                                    fingerprintSwitch.setChecked(false);
                                                }
                                            })
                                    .setCancelable(false)
                                    .show();
                        }
                    } else {
                        // Turning the switch off is stored at once, without authentication.
                        PaymentManager.setFingerprintEnabled(false);
                    }
                }
            });
        }
        // Status 2 with any card lacking a number moves the state to 1 and shows the reset hint;
        // the break stops at the first such card, so the dialog appears once.
        if (PaymentManager.getPayPasswordStatus() == 2) {
            // Show the reset hint once a card without a number is found
            for (CreditCard card: creditCards) {
                if (TextUtils.isEmpty(card.getCardNumber())) {
                    PaymentManager.setPayPasswordState(1);
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.message_reset_pay_password_hint)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    break;
                }
            }
        }
        // When the host was launched with procedure 3, the detail screen for the given index
        // (default 0) opens at once under request 11, as if that row had been tapped.
        if (activity.getIntent().getIntExtra("pay_password_procedure", 0)
                == 3) {
            Bundle bundle = new Bundle();
            bundle.putInt("credit_card_index",
                    activity.getIntent().getIntExtra("credit_card_index", 0));
            bundle.putParcelableArrayList("credit_card_list", creditCards);
            Intent goToCardDetail = new Intent(activity, AlleyPayCardDetailActivity.class);
            goToCardDetail.putExtras(bundle);
            startActivityForResult(goToCardDetail, 11);

        }
    }

    @Override
    public void onAuthSuccess() {
        // The only place fingerprint payment is stored as enabled, reached after the dialog
        // reports success.
        PaymentManager.setFingerprintEnabled(true);
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // A load failure falls back to an empty list, so the adapter count and the size check in
        // the switch listener still work.
        try {
            creditCards = PaymentManager.loadCreditCards();
        } catch (CardLoadException e) {
            creditCards = new ArrayList<>();
            e.printStackTrace();
        }
        cardListView = rootView.findViewById(R.id.listView);
        adapter = new CreditCardAdapter();
        cardListView.setAdapter(adapter);
    }

    /**
     * Adapter over the fragment's creditCards field; row positions map directly to list indexes.
     */
    public class CreditCardAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return creditCards.size();
        }

        @Override
        public Object getItem(int position) {
            return creditCards.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since cards are identified here only by their index.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is offered, so every field below is
            // reset on each bind to clear a previous card's values.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater)
                        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.alleypay_bank_item, parent, false);
            }
            CreditCard card = creditCards.get(position);
            TextView cardName = convertView.findViewById(R.id.card_name);
            cardName.setText(card.getCardName());
            TextView statusText = convertView.findViewById(R.id.status_text);
            TextView number = convertView.findViewById(R.id.card_number);
            // Masked text comes from displayMaskedCardNumber, so the list never shows more than
            // the last four characters.
            displayMaskedCardNumber(number, card.getCardNumber());
            ImageView mainCard = convertView.findViewById(R.id.defaultcard);
            if (card.getIsMain() == 1) {
                mainCard.setVisibility(View.VISIBLE);
            } else{
                mainCard.setVisibility(View.INVISIBLE);
            }
            ImageView cardType = convertView.findViewById(R.id.card_type);
            // A card with no number gets the locked icon and a status label instead of a brand
            // icon.
            if (TextUtils.isEmpty(card.getCardNumber())) {
                cardType.setImageResource(R.drawable.icon_locked);
                statusText.setText(getString(R.string.text_unlocked));
                statusText.setTextColor(getResources().getColor(R.color.squash));
            } else {
                // The status text is cleared for numbered cards because a recycled row may still
                // hold the label from a locked card.
                statusText.setText("");
                // Type codes "1", "2" and "3" select the Mastercard, Visa and JCB icons.
                switch (card.getCardType()) {
                    case "1":
                        cardType.setImageResource(R.drawable.icon_mastercard);
                        break;
                    case "2":
                        cardType.setImageResource(R.drawable.icon_visa);
                        break;
                    case "3":
                        cardType.setImageResource(R.drawable.icon_jcb);
                        break;
                }
            }
            convertView.findViewById(R.id.content_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The index and the whole list go to the detail screen; a result code of 2
                    // from it replaces the list in onActivityResult.
                    bundle.putInt("credit_card_index", position);
                    bundle.putParcelableArrayList("credit_card_list", creditCards);
                    Intent intent = new Intent(activity, AlleyPayCardDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 11);
                }
            });
            return convertView;
        }
    }

    @Override
    public void onCancelClick() {
        // Unchecking re-enters the switch listener with false, which stores fingerprint as
        // disabled.
        fingerprintSwitch.setChecked(false);
    }

    /**
     * For example "1234567812345678" (16 characters) keeps substring(12), giving "**** **** ****
     * 5678"; an 8-character value keeps substring(4), its last four. Null or empty input shows
     * four masked groups, and any other length shows blank text.
     */
    public void displayMaskedCardNumber(final TextView target, String cardNumber) {
        if (TextUtils.isEmpty(cardNumber)) {
            target.setText("**** **** **** ****");
        } else if (cardNumber.length() == 16) {
            target.setText(String.format("**** **** **** %s", cardNumber.substring(12)));
        } else if (cardNumber.length() == 8) {
            target.setText(String.format("**** **** **** %s", cardNumber.substring(4)));
        } else {
            target.setText("");
        }
    }
}

/*
 * Hosts one of three credit card payment fragments in the container view. selectAndShowFragment,
 * run from onCreate, picks the quick-pay fragment when the launch is not new-card mode, the pay
 * password status is 1 or 2, and PaymentManager reports stored card numbers. Otherwise it picks
 * the prepay or the standard fragment based on the "is_prepay" extra. Back and home presses share
 * one path: in non-new-card mode they flip two preferences once, then finish unless the quick-pay
 * fragment keeps the user on screen.
 */
package com.teltatro.alley;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import analytics.FacebookEvents;

import app.checkout.PaymentManager;

import app.fragments.CreditCardPayFragment;
import app.fragments.CreditCardPaymentFragment;
import app.fragments.PrepayCreditCardFragment;

import util.AppUtils;
import util.CallerTag;
import util.Logger;

public class PayCreditCardActivity extends BaseActivity {

    /**
     * Stored as the Context handed to the AppUtils preference helpers.
     */
    private BaseActivity activity;

    private FrameLayout container;

    private final String logTag = PayCreditCardActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        FacebookEvents.logAddPaymentInfo(this);

        activity = this;
        setContentView(R.layout.alleypay_check_out_activity);

        setToolbarTitle(R.string.function_pay_credit_card);

        selectAndShowFragment();
    }

    /**
     * A missing Intent or missing extras count as another payment type (false). Extras that lack
     * "pay_type" default to 1, which counts as new-card mode (true).
     */
    private boolean isNewCardMode() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            final int payType = getIntent().getExtras().getInt("pay_type", 1);
            if (payType == 1) {
                Logger.debug(logTag, CallerTag.get() + "New credit card mode!");
                return true;
            }
        }
        Logger.debug(logTag, CallerTag.get() + "Another payment type mode!");
        return false;
    }

    /**
     * Uses container, so it works only after selectAndShowFragment has assigned it.
     */
    public void showDefaultFragment() {
        try {
            Fragment fragment = CreditCardPaymentFragment.class.newInstance();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(container.getId(), fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectAndShowFragment() {
        Logger.debug(logTag, "initView()");
        // Container is assigned here rather than in onCreate, so onBackPressed and
        // showDefaultFragment depend on this method having run first.
        container = findViewById(R.id.container);

        // Fragments are created by reflection; any failure during creation or the transaction is
        // printed, and the container is left as it was.
        try {
            Fragment fragment;
            // For example, a launch with pay_type 2, password status 1 and stored cards shows
            // CreditCardPayFragment; the same launch with no stored cards falls through to the
            // is_prepay check.
            if (!isNewCardMode() && (PaymentManager.getPayPasswordStatus() == 1 || PaymentManager.getPayPasswordStatus() == 2) && PaymentManager.hasCardNumbers()) {
                fragment = CreditCardPayFragment.class.newInstance();
            } else {
                final boolean isPrepay = getIntent().getBooleanExtra("is_prepay", false);
                if (isPrepay) {
                    fragment = PrepayCreditCardFragment.class.newInstance();
                } else {
                    fragment = CreditCardPaymentFragment.class.newInstance();
                }
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(container.getId(), fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The flag defaults to true, so the first back press in non-new-card mode clears it and
        // sets the quick-pay coach mark preference. Later presses skip this block.
        final boolean canSwitch = AppUtils.getBoolean("pref_caoch_mark_credit_quick_pay_first_forgot", true, activity);
        if (!isNewCardMode() && canSwitch) {
            AppUtils.putBoolean("pref_caoch_mark_credit_quick_pay_first_forgot", false, activity);
            AppUtils.putBoolean("pref_caoch_mark_credit_quick_pay", true, activity);
        }

        final Fragment f = getSupportFragmentManager().findFragmentById(container.getId());
        // super.onBackPressed is never called, so back does not pop the fragment back stack. The
        // activity finishes unless the current fragment is CreditCardPayFragment and its
        // onBackPressedHandled returns false.
        if (!(f instanceof CreditCardPayFragment) || ((CreditCardPayFragment) f).onBackPressedHandled()) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home runs the same back logic, and super.onOptionsItemSelected is still called
                // afterwards.
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}

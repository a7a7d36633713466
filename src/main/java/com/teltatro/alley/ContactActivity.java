/*
 * Runs a contact form that sends the user's name, phone, email and message through
 * AlleyApi.submitContact, optionally tied to one of their orders. onCreate binds the views and
 * prefills them from member info, then reads the intent for a report category and an optional
 * Order whose summary is written onto the order button. For signed-in users the order button opens
 * a bottom sheet of past orders: the first tap fetches them from the API, and the picker keeps the
 * chosen order in selectedContactOrder. The submit handler validates the fields, prefixes the
 * message with the category and reports the server reply through SubmitCallback.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.ContactOrderResponse;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.layout.item.BottomSheetHistoryLayout;

import java.util.ArrayList;

import analytics.EventTracker;
import api.AlleyApi;
import app.callback.ResponseHandler;
import app.dialog.LoginErrorDialogBuilder;
import json.JsonParser;
import util.AppUtils;
import util.CallerTag;
import util.Logger;

public class ContactActivity extends BaseActivity {
    private final String TAG = ContactActivity.class.getSimpleName();
    protected BottomSheetLayout bottomSheet;
    private Context context;
    /**
     * Null until a fetch succeeds; while null, showOrderPicker fetches instead of opening the
     * sheet, while an empty list means the fetch came back with no orders.
     */
    private ArrayList<ContactOrderResponse.ContactOrder> contactOrders;
    private EditText usernameEdit, phoneEdit, emailEdit, contentEdit;
    /**
     * Set once an Order came in through the intent; submit sends that order's id only while order
     * is also still non-null.
     */
    private boolean hasOrder = false;
    private Order order;
    private TextView orderButton;
    private View lineButton;
    private TextView appVersionText;
    /**
     * Order picked in the bottom sheet; at submit it wins over the intent order, and the sheet's
     * clear action resets it.
     */
    private ContactOrderResponse.ContactOrder selectedContactOrder;
    /**
     * Category text looked up in readIntentExtras and prepended to the message body at submit.
     */
    private String reportCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_bottom_sheet_activity);
        // Set before bindViews, which reads the package name through it and whose submit listener
        // uses it for toasts and dialogs.
        context = this;
        bindViews();
        // Runs after bindViews because it writes the intent order's summary into orderButton.
        readIntentExtras();
        setToolbarTitle(R.string.menu_contact);
        EventTracker.trackScreen("\u806f\u7d61\u5ba2\u670d\u9801");
        setupOrderButton();
    }

    /**
     * Loads the user's past orders; on success it fills contactOrders and calls showOrderPicker
     * again, which now finds the list non-null and opens the sheet.
     */
    private void fetchContactOrders() {
        AlleyApi.getInstance().getContactOrders(new ResponseHandler() {
            @Override
            public void onError(String errorCode, String error) {
                // On error contactOrders stays null, so the next tap on the order button fetches
                // again.
                super.onError(errorCode, error);
                hideProgress();
            }

            @Override
            public void onSuccess2(String response) {
                Log.i(this.getClass().getSimpleName(), "Tim : result " + response);
                ContactOrderResponse contactOrderResponse = new JsonParser().fromJson(response, ContactOrderResponse.class);
                // Any status other than "200" yields an empty list, so later taps show the
                // empty-history dialog instead of fetching again.
                if (contactOrderResponse.getStatus().equals("200")) {
                    contactOrders = new ArrayList<>(contactOrderResponse.getItems());
                } else {
                    contactOrders = new ArrayList<>();
                }

                // The order from the intent is put first in the list and made the only selected
                // entry, even when the server did not return it.
                if (order != null) {
                    addOrderToList(order);
                    selectOrder(order.getProductOrderId());
                }
                if (isProgressShowing()) {
                    hideProgress();
                }

                // With no orders, including after a non-200 reply, the user gets an alert whose
                // button only cancels it; otherwise the sheet opens.
                if (contactOrders != null && contactOrders.isEmpty()) {
                    showAlertDialog("", getString(R.string.text_empty_histroy_order_message), getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                        }
                    });
                } else {
                    showOrderPicker();
                }
            }
        });
    }

    /**
     * Prepends the order as a selected ContactOrder unless an entry with the same product order id
     * is already there; the caller then runs selectOrder so no other entry stays selected.
     */
    private void addOrderToList(Order order) {
        if (order != null) {
            if (!containsOrder(order)) {
                ContactOrderResponse.ContactOrder contactOrder = new ContactOrderResponse.ContactOrder(order);
                contactOrder.setSelected();
                contactOrders.add(0, contactOrder);
            }
        }
    }

    /**
     * Returns 2 when the order's profit levels contain 2 and 0 for anything else; readIntentExtras
     * uses 2 to choose the pay-style summary text.
     */
    private int resolveOrderType(Order order) {
        if (order.getProfitLevel().contains(2)) {
            return 2;
        }

        return 0;
    }

    /**
     * Matches on product order id with equals; returns false while the list is not loaded.
     */
    private boolean containsOrder(Order order) {
        if (contactOrders != null) {
            for (ContactOrderResponse.ContactOrder contactOrder : contactOrders) {
                if (contactOrder.getProductOrderId().equals(order.getProductOrderId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Bound as a method reference to the LINE button: logs an event, then opens a fixed URL with
     * ACTION_VIEW, so startActivity throws ActivityNotFoundException when no installed app handles
     * it.
     */
    private void openLineChat(View view) {
        EventTracker.trackEvent("\u5ba2\u670d\u9801_\u9ede\u64caLINE");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://line.me/R/ti/p/@example"));
        startActivity(i);
    }

    /**
     * When the list is not loaded, starts the fetch and a progress indicator instead of the sheet;
     * the fetch callback then calls back into this method.
     */
    private void showOrderPicker() {
        if (contactOrders != null) {
            BottomSheetHistoryLayout sheetLayout = new BottomSheetHistoryLayout.Builder(this)
                    .setOrders(contactOrders)
                    .setClearListener(new BottomSheetHistoryLayout.ClearListener() {
                        @Override
                        public void onClear() {
                            // Clearing also drops the intent order, so a later submit goes out
                            // with an empty order id; selectOrder with an empty id unselects every
                            // entry whose id is not empty.
                            selectedContactOrder = null;
                            order = null;
                            orderButton.setText("");
                            selectOrder("");
                            bottomSheet.dismissSheet();
                        }
                    })
                    .setOrderSelectedListener(new BottomSheetHistoryLayout.OrderSelectedListener() {
                        @Override
                        public void onOrderSelected(ContactOrderResponse.ContactOrder contactOrder) {
                            // The chosen entry becomes the only selected one in the list, and its
                            // id is used at submit ahead of any intent order.
                            selectedContactOrder = contactOrder;
                            selectOrder(contactOrder.getProductOrderId());
                            String text;
                            if (contactOrder.isAlleyPay()) {
                                String orderTime;
                                // status "5" is shown with the cancel time, the others with the redeem date
                                if (contactOrder.getOrderStatus().equals("5")) {
                                    // Only the first element of splitDateTime is used; pay-style
                                    // labels show it with the sale price and store name, and other
                                    // orders show the creation date with the product name.
                                    String[] cancelTimes = AppUtils.splitDateTime(contactOrder.getCancelTime());
                                    orderTime = cancelTimes[0];
                                    text = String.format(getString(R.string.text_contact_alley_pay_cancel), orderTime, contactOrder.getSalePrice(), contactOrder.getStoreName());
                                } else {
                                    String[] purchaseDates = AppUtils.splitDateTime(contactOrder.getRedeemDate());
                                    orderTime = purchaseDates[0];
                                    text = String.format(getString(R.string.text_contact_alley_pay_success), orderTime, contactOrder.getSalePrice(), contactOrder.getStoreName());
                                }

                            } else {
                                String[] purchaseDates = AppUtils.splitDateTime(contactOrder.getCreateTime());
                                String purchaseDate = purchaseDates[0];
                                text = purchaseDate + " " + contactOrder.getProductName();
                            }
                            orderButton.setText(text);
                            bottomSheet.dismissSheet();
                        }
                    })
                    .setTitle("\u6b77\u53f2\u5bc4\u5238")
                    .build();

            bottomSheet.showWithSheetView(sheetLayout);
        } else {
            fetchContactOrders();
            showProgress();
        }
    }

    private void setupOrderButton() {
        // Only signed-in users get a listener; bindViews has already hidden the button for
        // everyone else.
        if (AlleyApi.getInstance().hasToken()) {
            orderButton.setVisibility(View.VISIBLE);
            orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The empty check only applies after a fetch; a null list falls through to
                    // showOrderPicker, which fetches.
                    if (contactOrders != null && contactOrders.isEmpty()) {
                        showAlertDialog("", getString(R.string.text_empty_histroy_order_message), getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();
                            }
                        });
                    } else {
                        showOrderPicker();
                    }
                }
            });
        }
    }

    /**
     * Launches this screen with an Order under the key readIntentExtras reads; no category extra
     * is set, so index 0 of the category array is used.
     */
    public static void start(Context context, Order order) {
        Intent intent = new Intent(context, ContactActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("contact_order", order);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Makes the entry with this id the only selected one; an id that matches nothing leaves every
     * entry unselected.
     */
    private void selectOrder(String productOrderId) {
        if (contactOrders != null) {
            for (ContactOrderResponse.ContactOrder contactOrder : contactOrders) {
                if (contactOrder.getProductOrderId().equals(productOrderId)) {
                    contactOrder.setSelected();
                } else {
                    contactOrder.setUnSelected();
                }
                Logger.debug(TAG, CallerTag.get() + contactOrder.isSelected() + " | " + contactOrder.getProductName());
            }
        }
    }

    public void readIntentExtras() {
        // The category index defaults to 0 and must be a valid index into the
        // contact_report_category array, or the lookup throws ArrayIndexOutOfBoundsException.
        int contactCategoryId = getIntent().getIntExtra("contact_report_category", 0);
        reportCategory = getResources().getStringArray(R.array.contact_report_category)[contactCategoryId];
        Order paramOrder = getIntent().getParcelableExtra("contact_order");
        if (paramOrder != null) {
            hasOrder = true;
            this.order = paramOrder;
            // Unlike the picker, the type-2 summary here uses the unsplit redeem date for both
            // statuses and the product name where the picker uses the store name.
            int purchaseItemType = resolveOrderType(order);
            if (purchaseItemType == 2) {
                Logger.info(TAG, CallerTag.get() + "getOrderStatus" + order.getOrderStatus());
                String text;
                if (order.getOrderStatus().equals("5")) {
                    text = String.format(getString(R.string.text_contact_alley_pay_cancel), order.getRedeemDate(), order.getSalePrice(), order.getProductName());
                } else {
                    text = String.format(getString(R.string.text_contact_alley_pay_success), order.getRedeemDate(), order.getSalePrice(), order.getProductName());
                }
                orderButton.setText(text);
            } else {
                String[] purchaseDates = AppUtils.splitDateTime(order.getCreateTime());
                String purchaseDate = purchaseDates[0];
                String text = purchaseDate + " " + order.getProductName();
                orderButton.setText(text);
            }
        }
    }

    /**
     * Must run before readIntentExtras and setupOrderButton, which both use the orderButton found
     * here.
     */
    public void bindViews() {
        usernameEdit = findViewById(R.id.edit_contact_username);
        phoneEdit = findViewById(R.id.edit_contact_phone);
        emailEdit = findViewById(R.id.edit_contact_email);
        contentEdit = findViewById(R.id.edit_contact_content);
        bottomSheet = findViewById(R.id.bottomsheet);
        bottomSheet.setPeekOnDismiss(true);
        orderButton = findViewById(R.id.order_button);
        appVersionText = findViewById(R.id.app_version_text);
        lineButton = findViewById(R.id.line_at_button);

        PackageInfo info;
        try {
            info = getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionText.setText(getString(R.string.text_app_version, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // hide the button if not logged in
        if (!AlleyApi.getInstance().hasToken()) {
            orderButton.setVisibility(View.GONE);
        }

        // Prefills only non-empty member fields; when member info is null, all three fields stay
        // as laid out.
        MemberInfo memberInfo = getMemberInfo();
        if (memberInfo != null) {
            if (memberInfo.getPhone() != null && !memberInfo.getPhone().isEmpty()) {
                phoneEdit.setText(memberInfo.getPhone());
            }
            if (memberInfo.getEmail() != null && !memberInfo.getEmail().isEmpty()) {
                emailEdit.setText(memberInfo.getEmail());
            }
            if (memberInfo.getName() != null && !memberInfo.getName().isEmpty()) {
                usernameEdit.setText(memberInfo.getName());
            }
        }

        lineButton.setOnClickListener(this::openLineChat);
        findViewById(R.id.contact_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.error(TAG, "btn_sign_in click");
                String usernameStr = usernameEdit.getText().toString().trim();
                String phoneStr = phoneEdit.getText().toString().trim();
                String emailStr = emailEdit.getText().toString().trim();
                String contentStr = contentEdit.getText().toString().trim();
                String errorStr = "";
                // Checks run in order and stop at the first failure: a non-empty malformed email,
                // then a phone that is empty or shorter than 7 characters, then an empty email,
                // then empty content; e.g. an empty email with phone "0912345" passes the first
                // two checks and fails the third.
                if ((emailStr.trim().length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(emailStr).matches())) {
                    errorStr = getString(R.string.error_contact_email);
                    AppUtils.showToast(context, errorStr);
                } else if ((phoneStr.length() > 0 && phoneStr.length() < 7) || phoneStr.length() == 0) {
                    // phone must not be empty and needs at least 7 characters
                    errorStr = getString(R.string.error_contact_phone);
                    AppUtils.showToast(context, errorStr);
                } else if (emailStr.length() == 0) {
                    errorStr = getString(R.string.error_contact_email);
                    AppUtils.showToast(context, errorStr);
                } else if (contentStr.length() == 0) {
                    errorStr = getString(R.string.error_contact_content);
                    AppUtils.showToast(context, errorStr);
                } else {
                    // The category and the message are joined with no separator.
                    String content = reportCategory + contentStr;
                    EventTracker.trackEvent("\u5ba2\u670d\u9801_\u9ede\u64ca\u9001\u51fa");
                    showProgress();
                    // Submit stays unclickable until SubmitCallback re-enables it on success or
                    // error, which blocks repeat sends while a request is pending.
                    findViewById(R.id.contact_submit).setClickable(false);
                    String orderId;
                    // 1102 is handed to ResponseHandler and comes back through getErrorCode in the
                    // log and the error toast.
                    SubmitCallback submitCallback = new SubmitCallback(1102);
                    // Order id priority: the sheet selection, then the intent order if it was not
                    // cleared, otherwise an empty string.
                    if (selectedContactOrder != null) {
                        orderId = selectedContactOrder.getProductOrderId();
                        AlleyApi.getInstance().submitContact(usernameStr, phoneStr, emailStr, content, orderId, submitCallback);
                    } else if (order != null && hasOrder) {
                        orderId = order.getProductOrderId();
                        AlleyApi.getInstance().submitContact(usernameStr, phoneStr, emailStr, content, orderId, submitCallback);
                    } else {
                        AlleyApi.getInstance().submitContact(usernameStr, phoneStr, emailStr, content, "", submitCallback);
                    }
                }
            }
        });
    }

    /**
     * Handles the submitContact reply; both outcomes hide the progress indicator and re-enable
     * submit before reporting.
     */
    private class SubmitCallback extends ResponseHandler {

        public SubmitCallback(int errorCode) {
            super(errorCode);
        }

        @Override
        public void onError(String errorCode, String errorMsg) {
            Logger.error(TAG, "onFail() " + errorCode + errorMsg);
            hideProgress();
            findViewById(R.id.contact_submit).setClickable(true);
            // The toast shows the code given to the constructor next to the server's error code
            // and message.
            AppUtils.showToast(context, String.format(getString(R.string.error_format_response_errors), String.valueOf(getErrorCode()), errorCode, errorMsg));
        }

        @Override
        public void onSuccess2(String response) {
            Logger.info(TAG, getErrorCode() + " onSuccess() " + response);
            hideProgress();
            findViewById(R.id.contact_submit).setClickable(true);
            final BaseResponse data = new JsonParser().fromJson(response, BaseResponse.class);
            String dataStatus = data.getStatus();
            LoginErrorDialogBuilder customBuilder = null;
            AlertDialog.Builder builder;
            // Status "200" shows the server message, and its OK button leaves the screen via
            // onBackPressed; any other status shows the message in a LoginErrorDialogBuilder whose
            // OK button gets no listener from this code.
            if (dataStatus.equals("200")) {
                builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.message_prompt));
                builder.setMessage(data.getMessage());
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
            } else {
                // The assignment compiles only because LoginErrorDialogBuilder is an
                // AlertDialog.Builder subclass, which lets the single show call at the end serve
                // both branches.
                customBuilder = new LoginErrorDialogBuilder(context, data);
                builder = customBuilder;
                builder.setMessage(data.getMessage());
                customBuilder.setPositiveButton(getString(android.R.string.ok), null);
            }
            builder.show();
        }
    }
}

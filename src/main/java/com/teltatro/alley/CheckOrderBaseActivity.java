/*
 * Runs the checkout screen for one product: it shows price, savings, rebate balance, coupon,
 * invoice and payment choices, validates them on the buy button, and places the order. A subclass
 * supplies the views, the context and the rebate-checkbox handling, and it must set these up
 * before bindProductViews wires the listeners. A buy with something left to pay goes to a card
 * screen, or is placed as a third-party order whose payment link or in-app page returns under
 * request 22. A buy with nothing to pay is placed with addOrder. Physical goods first collect
 * receiver details in SendInfoActivity under request 27. Every completed order ends in
 * onOrderCompleted, which records flags and analytics, refreshes member and product data and opens
 * the success screen.
 */
package com.teltatro.alley;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltatro.alley.data.AlarmResponse;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderListResponse;
import com.teltatro.alley.data.Product;
import com.teltatro.alley.layout.item.checkout.CouponLayout;
import com.teltatro.alley.layout.item.checkout.InvoiceLayout;
import com.teltatro.alley.layout.item.checkout.PaymentLayout;

import util.AppUtils;
import util.IdValidator;
import util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import analytics.EventTracker;
import analytics.FacebookEvents;
import api.AlleyApi;
import api.BaseCallback;
import api.MemberInfoCallback;
import api.ProductDetailCallback;
import app.callback.ResponseHandler;
import app.checkout.NumberUtils;
import app.checkout.PayTypePreference;
import app.checkout.PurchaseRecorder;
import app.checkout.ValueFormat;
import app.dialog.LoginErrorDialogBuilder;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckOrderBaseActivity extends BaseActivity {
  /**
   * Log tag for every Logger call in this class and its callbacks.
   */
  private final String tag = CheckOrderBaseActivity.class.getSimpleName();

  /**
   * Activity used for dialogs, preferences, intents and API callbacks; it must be non-null before
   * bindProductViews or any click handler runs.
   */
  BaseActivity context;

  TextView storeNameView;
  TextView productNameView;
  TextView salePriceView;
  TextView saveDescriptionView;
  TextView useMoneyView;
  TextView payPriceView;
  TextView quantityView;
  TextView rebateView;
  InvoiceLayout invoiceLayout;
  PaymentLayout paymentLayout;
  LinearLayout useMoneyLayout;
  CheckBox useMoneyCheckBox;
  View noticeLink;
  View supplierBadge;        //供應商

  CouponLayout couponLayout;
  Button buyButton;

  Product product;
  /**
   * Integer sale price parsed in bindProductViews; the coupon layout and coupon dialog use it to
   * work out discounts.
   */
  int salePrice;

  /**
   * Rebate money to apply, read from useMoneyView on each buy click; it is sent with every order
   * request and logged again in onOrderCompleted.
   */
  int useMoney;
  /**
   * Invoice value string sent with the order; onBuyClick resets it to "" and fills it only for
   * products whose useInvoice is 1.
   */
  String invoiceType;
  /**
   * Payment label used only for analytics events; the default applies when nothing is left to pay.
   */
  String payTypeName = "返利金";
  /**
   * Invoice fields built only on the paid path of onBuyClick; the receiver flow (request 27) sends
   * whatever this holds when the third-party order is placed.
   */
  HashMap<String,String> invoiceInfo;
  /**
   * Selected payment id, set only on the paid path; the no-payment path passes its existing value
   * on to SendInfoActivity.
   */
  int payType;
  /**
   * Quantity times unit sale price as text, e.g. quantity "2" at "100" gives "200"; set on each
   * buy click and read later by onOrderCompleted.
   */
  String totalSalePrice; //for Facebook Logger ex:2*100

  /**
   * One-shot flag set in onCreate so that only the first onUseMoneyUnchecked call resyncs the
   * checkbox with the product.
   */
  boolean needsCheckboxSync;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    needsCheckboxSync = true;
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only the product id is replaced here, so product must already be loaded; the other fields
    // keep their old values until a subclass reloads them in onNewProductIntent.
    product.setProductId(intent.getStringExtra("extra_product_id"));
    onNewProductIntent();
  }

  /**
   * Empty hook for subclasses; it is also called when an order is rejected with status 4075.
   */
  public void onNewProductIntent() {

  }

  /** Shows why the product did not load; the dialog's OK button closes the screen. */
  void showProductError(BaseResponse response) {
    LoginErrorDialogBuilder dialog = new LoginErrorDialogBuilder(context, response);
    dialog.setTitle(getString(R.string.error_error_title));
    dialog.setMessage(response.getMessage());
    // OK closes the whole checkout screen, because there is no product to buy.
    dialog.setPositiveButton(getString(android.R.string.ok), (dialog1, which) -> finish());
    dialog.show();
  }

  /**
   * Subclasses decide what happens when the rebate money box becomes checked.
   */
  public abstract void onUseMoneyChecked();
  public void onUseMoneyUnchecked() {
    // The flag is cleared before setChecked on purpose: when the state changes, the change
    // listener fires again, and an unchecked result would re-enter here. It resets the box to the
    // product's enableUseMoney setting, so "1" checks it. The coupon layout also calls this method
    // back.
    if (needsCheckboxSync) {
      needsCheckboxSync = false;
      useMoneyCheckBox.setChecked("1".equals(product.getEnableUseMoney()));
    }
  }

  protected void setupPaymentList() {
    paymentLayout.setupRecyclerView(product);
  }

  int loadInvoiceType() {
    // Saved index into the invoice type arrays, 0 when nothing has been saved yet.
    return AppUtils.getInt("pref_invoice_type_id", 0, context);
  }

  private void saveInvoiceType(int id) {
    AppUtils.putInt("pref_invoice_type_id", id, context);
  }

  int loadPayType() {
    return new PayTypePreference(context).getPayType();
  }

  private void savePayType(int id) {
    new PayTypePreference(context).setPayType(id);
  }

  public void loadProductFromIntent() {
    // The intent extra is read only when no product is set, so a product already loaded keeps its
    // state; the intent must carry extras.
    if (product==null)
      product = (Product)getIntent().getExtras().getSerializable("current_product");
  }

  protected void applyPaymentSelection(int preferredPayType) {
    // Guards against a saved index past the display array, e.g. with three entries a saved 3
    // exceeds the last index 2 and selection falls back to 0.
    int preferredInvoiceId = loadInvoiceType();
    // 儲存的發票種類超出範圍時改用第一項
    if (preferredInvoiceId > getResources().getStringArray(R.array.array_invoice_type_display).length-1)
      invoiceLayout.setSelection(0);
    else
      invoiceLayout.setSelection(preferredInvoiceId);

    // The adapter must already hold the product's payment methods, which is why bindProductViews
    // calls setupPaymentList first.
    paymentLayout.getPayListAdapter().selectPaymentMethod(preferredPayType);

    // The invoice block is hidden when useInvoice is 0; onBuyClick reads the invoice only when
    // useInvoice is 1.
    if (product.getUseInvoice()==0)
      invoiceLayout.setVisibility(View.GONE);
  }

  public void bindProductViews() {
    storeNameView.setText(product.getStoreName());
    productNameView.setText(product.getProductName());
    salePriceView.setText(product.getSalePrice());
    salePrice = NumberUtils.parseInt(product.getSalePrice());


    // A rebate point such as "1.5" picks the text with both the saving (origin minus sale price)
    // and the rebate; null, "0" or "0.0" picks the saving-only text.
    if (product.getRebatePoint() != null && !product.getRebatePoint().equals("0") && !product.getRebatePoint().equals("0.0")) {
      saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_rebate),
          ValueFormat.subtractStrings(product.getOriginPrice(), product.getSalePrice()), product.getRebatePoint())));
    } else {
      saveDescriptionView.setText(Html.fromHtml(String.format(getString(R.string.text_purchase_save_description_no_rebate),
          ValueFormat.subtractStrings(product.getOriginPrice(), product.getSalePrice()))));
    }
    //供應商
    supplierBadge.setVisibility(product.getSupplier().equals("coolprice") ? View.GONE : View.VISIBLE);
    //>>>> 付款方式
    setupPaymentList();

    // Both rows hide only on an exact "0", so a null flag leaves them visible.
    useMoneyLayout.setVisibility("0".equals(product.getEnableUseMoney()) ? View.GONE : View.VISIBLE);
    couponLayout.setVisibility(!"0".equals(product.getEnableUseCoupon()) ? View.VISIBLE : View.GONE);
    // The coupon layout gets the sale price and a callback to onUseMoneyUnchecked, so coupon
    // changes can resync the rebate checkbox.
    couponLayout.bind(product, salePrice, this, this::onUseMoneyUnchecked);
    couponLayout.setOnClickListener(this::onCouponClick);

    buyButton.setOnClickListener(buyClickListener);

    // Shows the member's current rebate balance, formatted for display.
    rebateView.setText(String.format(getString(R.string.text_check_order_rebate), ValueFormat.formatNumber(getMemberInfo().getMoney())));


    // Starting at "0" means a buy without touching rebate money sends useMoney 0.
    useMoneyView.setText("0");
    useMoneyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
          CheckOrderBaseActivity.this.onUseMoneyToggled(buttonView, isChecked);
        }
    );

    noticeLink.setOnClickListener(this::showNoticeDialog);

    // Runs last because it selects a saved payment in the list built by setupPaymentList above.
    applyPaymentSelection(loadPayType());

  }

  @Override
  protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 22 is the in-app payment page opened by AddThirdPartyOrderCallback; a successful
    // result carries the new order's id and code.
    if (resultCode==Activity.RESULT_OK && requestCode==22) {
      String orderId = data.getStringExtra("order_id");
      String orderCode = data.getStringExtra("order_code");
      onOrderCompleted(orderId, orderCode);
    }
    // Request 27 is SendInfoActivity for physical goods; its receiver fields are sent with the
    // order here.
    if (resultCode==Activity.RESULT_OK && requestCode==27) {
      EventTracker.logProductContent("寄送資訊頁_點擊送出",product);
      showProgress();
      HashMap<String, String> receiverInfo = receiverInfo(data);

      // The displayed pay price picks the request: above 0 places a third-party order with the
      // payment type and invoice info from the buy click, while 0 places a plain addOrder.
      int payAmount = Integer.valueOf(payPriceView.getText().toString());
      if (payAmount>0) {
        AlleyApi.getInstance().addThirdPartyOrder(receiverInfo, product.getProductId(), product.getProfitId(), quantityView.getText().toString(), payPriceView.getText().toString(),
            String.valueOf(useMoney), couponLayout.getCouponId(), invoiceType, invoiceInfo, payType, new AddThirdPartyOrderCallback(context));
      }
      else
      {
        AlleyApi.getInstance().addOrder(receiverInfo, product.getProductId(), product.getProfitId(), quantityView.getText().toString(), payPriceView.getText().toString(),
            String.valueOf(useMoney), couponLayout.getCouponId(), invoiceType, new AddOrderCallback(context));
      }
    }
  }

  /** The receiver fields SendInfoActivity puts in its result, under the order request's names. */
  public static HashMap<String, String> receiverInfo(Intent data) {
    // Each value comes from getStringExtra, so a field missing from the result maps to null.
    HashMap<String, String> receiverInfo = new HashMap<>();//receiver data for object
    receiverInfo.put("receiveName",data.getStringExtra("receive_name"));
    receiverInfo.put("receivePhone",data.getStringExtra("receive_phone"));
    receiverInfo.put("receiveAddress",data.getStringExtra("receive_address"));
    receiverInfo.put("receiveCompanyName",data.getStringExtra("receive_company_name"));
    receiverInfo.put("receiveTaxId",data.getStringExtra("receive_tax_id"));
    receiverInfo.put("receiveEmail",data.getStringExtra("receive_email"));
    return receiverInfo;
  }

  /**
   * Field initializer holding a method reference; bindProductViews attaches it to the buy button.
   */
  public View.OnClickListener buyClickListener = this::onBuyClick;

  private void submitOrder() {
    // Non-physical goods ("0") are ordered at once with an empty receiver map, and nothing happens
    // without network. Physical goods go through SendInfoActivity and continue in onActivityResult
    // under request 27.
    if ("0".equals(product.getIsObject())) {
      if (AppUtils.isNetworkAvailable(context)) {
        showProgress();
        AlleyApi.getInstance().addThirdPartyOrder(new HashMap<String, String>(), product.getProductId(), product.getProfitId(), quantityView.getText().toString(), payPriceView.getText().toString(),
            String.valueOf(useMoney), couponLayout.getCouponId(), invoiceType, invoiceInfo, payType, new AddThirdPartyOrderCallback(context));
      }
    } else
    {
      Intent intentSendInfo = new Intent(CheckOrderBaseActivity.this.context, SendInfoActivity.class);
      intentSendInfo.putExtra("pay_type",payType);
      startActivityForResult(intentSendInfo, 27);
    }
  }

    private void showLineInstallDialog()
    {
        // Information only: the button has no action, so the user stays on checkout.
        new AlertDialog.Builder(context)
            .setTitle(getString(R.string.error_error_title))
            .setMessage("請先安裝或更新 LINE 應用程式")
            .setPositiveButton(getString(R.string.confirm), null)
            .show();
    }

  private void onBuyClick(View view) {
    // The listener may be attached elsewhere, so it acts only for the buy button.
    if (view==buyButton) {
      EventTracker.logProductContent("直接購買_點擊結帳",product);
      int payAmount = Integer.valueOf(payPriceView.getText().toString());
      // Amounts from 1 to 9 are refused, e.g. 5 shows the dialog. 0 (fully covered by rebate or
      // coupon) and 10 or more continue.
      if (payAmount<10 && payAmount>0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CheckOrderBaseActivity.this);
        builder.setTitle(getString(R.string.error_check_order_not_enough_remaining_title));
        builder.setMessage(getString(R.string.error_check_order_not_enough_remaining_message));
        builder.setPositiveButton(getString(android.R.string.ok), null);
        builder.show();
        return;
      }

      // 5 matches none of readInvoice's cases 0 to 2, so a product without invoices passes that
      // check and adds no invoice extras.
      int invoiceChoice = 5;  //default
      invoiceType = "";
      if (product.getUseInvoice()==1) {
        final String[] invoiceValues = getResources().getStringArray(R.array.array_invoice_type_value);
        invoiceChoice = invoiceLayout.getSelection();
        // An out-of-range selection falls back to the first value, but the raw index is what gets
        // saved.
        invoiceType = (invoiceChoice<0 || invoiceValues.length<=invoiceChoice) ?
            invoiceValues[0] : invoiceValues[invoiceChoice];
        saveInvoiceType(invoiceChoice);
      }
      Logger.debug(tag, "invoice selected id:"+invoiceChoice + " invoiceType:"+invoiceType);

      totalSalePrice = String.valueOf(NumberUtils.parseInt(quantityView.getText().toString()) * NumberUtils.parseInt(product.getSalePrice()));
      FacebookEvents.logInitiateCheckout(this,product,totalSalePrice);

      // An empty field counts as no rebate money; a negative amount is rejected below with a
      // toast.
      if (TextUtils.isEmpty(useMoneyView.getText().toString()))
        useMoney = 0;
      else
        useMoney = NumberUtils.parseInt(useMoneyView.getText().toString());

      if (useMoney<0) {
        AppUtils.showToast(context, getString(R.string.error_check_out_use_money_amount));
        return;
      }

      if (payAmount>0) {
        payType = paymentLayout.getPayListAdapter().getSelectedPaymentId();
        // A negative id means no payment method is selected.
        if (payType<0) {
          AppUtils.showToast(context, getString(R.string.text_hint_pay_select));
          return;
        }

        Intent intent;
        //form-data
        Bundle extras = new Bundle();
        extras.putSerializable("current_product", product);
        extras.putString("productId", product.getProductId());
        extras.putString("profitId", product.getProfitId());
        extras.putString("quantity", quantityView.getText().toString());
        extras.putString("payPrice", payPriceView.getText().toString());
        extras.putString("useMoney", String.valueOf(useMoney));
        extras.putString("couponId", couponLayout.getCouponId());
        extras.putString("invoiceType", invoiceType);
        // paid price
        extras.putString("extra_pay_amount", payPriceView.getText().toString());
        extras.putInt("extra_purchase_item_type", 0);
        // for fb-logger
        extras.putString("fb_logger_product_total_sale_price",totalSalePrice);

        extras.putInt("pay_type", payType);
        extras.putString("extra_product_name",product.getProductName());

        // Only the paid path validates invoices.
        if (!readInvoice(context, invoiceLayout, invoiceChoice, extras)) {
          return;
        }

        // Bundle keys that readInvoice did not set come back as null here, e.g. only "email" is
        // filled for an e-mail invoice.
        invoiceInfo = new HashMap<>();
        invoiceInfo.put("mobileId", extras.getString("mobileId"));
        invoiceInfo.put("email", extras.getString("email"));
        invoiceInfo.put("companyName", extras.getString("companyName"));
        invoiceInfo.put("taxId", extras.getString("taxId"));

        // Saved only after validation passes, so the next checkout preselects a payment that was
        // actually used.
        savePayType(payType);

        switch (payType) {
          // Card-style payments (1 and 3) do not use submitOrder: they open a separate screen with
          // the full extras, a card screen for non-physical goods and send-info for physical ones.
          case 1: // credit card
            payTypeName = "信用卡";
            if ("0".equals(product.getIsObject())) {
              intent = new Intent(context, PayCreditCardActivity.class);
            } else {
              intent = new Intent(context, SendInfoActivity.class);
            }
            intent.putExtras(extras);
            startActivity(intent);
            break;
          case 3: //快付
            payTypeName = "快付";
            if ("0".equals(product.getIsObject())) {
              intent = new Intent(context, PayCreditCardActivity.class);
            } else {
              intent = new Intent(context, SendInfoActivity.class);
            }
            intent.putExtras(extras);
            startActivity(intent);
            break;

          case 45: //LINE PAY
            payTypeName = "LINE PAY";
            // LINE versionCode 至少需為 230
            try {
              PackageManager pm = getPackageManager();
              PackageInfo info = pm.getPackageInfo("jp.naver.line.android", 0);
              if(230 > info.versionCode )
              {
                showLineInstallDialog();
                return;
              }
            }catch( Exception e ){
              showLineInstallDialog();
              return;
            }
            submitOrder();
            break;

          case 46: //街口
            payTypeName = "街口支付";
            submitOrder();
            break;

          // Both ids share one label and the submitOrder path.
          case 48:
          case 49:
            payTypeName = "藍新金流支付";
            submitOrder();
            break;

          // Any other payment id is placed through submitOrder.
          default:
            payTypeName = "新第三方支付";
            submitOrder();
            break;
        }
      } else {
        // The no-payment path skips the payment and invoice-field checks; invoiceInfo and payType
        // keep their earlier values.
        payTypeName = "返利金";

        if ("0".equals(product.getIsObject())) {
          if (AppUtils.isNetworkAvailable(context)) {
            showProgress();
            AlleyApi.getInstance().addOrder(new HashMap<String, String>(), product.getProductId(), product.getProfitId(), quantityView.getText().toString(), payPriceView.getText().toString(),
                String.valueOf(useMoney), couponLayout.getCouponId(), invoiceType, new AddOrderCallback(context));
          }
        } else {
          Intent intentSendInfo = new Intent(CheckOrderBaseActivity.this.context, SendInfoActivity.class);
          intentSendInfo.putExtra("pay_type",payType);
          startActivityForResult(intentSendInfo, 27);
        }
      }

      // Logged for every path that gets this far, including when no network meant no request was
      // sent; the early returns skip it.
      EventTracker.logBeginCheckout(product, quantityView.getText().toString(), payTypeName);
    }
  }


  private void onCouponClick(View v) {
    // The coupon dialog gets the sale price so it can judge discounts against it.
    couponLayout.showDialog(salePrice);
  }

  private void onUseMoneyToggled(CompoundButton buttonView, boolean isChecked) {
    if (isChecked)
      onUseMoneyChecked();
    else
      onUseMoneyUnchecked();
  }

  private void showNoticeDialog(View unused) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    dialog.setView(createNoticeView())
        .setPositiveButton(
            "確定", null
        ).setCancelable(true).show();
  }

  private View createNoticeView() {
    View infoView;

    // Products without their own payment note get the fixed notice layout. Otherwise the note is
    // shown as HTML in the custom layout with paragraph tags removed.
    if (TextUtils.isEmpty(product.getPaymentNote())) {
      LayoutInflater inflater = LayoutInflater.from(context);
      infoView = inflater.inflate(R.layout.check_order_notices_view, null);
    } else {
      // 商品自訂的付款說明
      LayoutInflater inflater = LayoutInflater.from(context);
      infoView = inflater.inflate(R.layout.check_order_custom_notices_view, null);

      TextView tv = infoView.findViewById(R.id.notice);
      tv.setText(Html.fromHtml(product.getPaymentNote().replace("<p>", "").replace("</p>", "")));
    }

    return infoView;
  }


//******
//******     CallBack
//******

  // "addOrder" callback
  private class AddOrderCallback extends BaseCallback {
    AddOrderCallback(BaseActivity context) {
      super(context);
    }

    /**
     * Progress is hidden first so every outcome leaves the screen usable. The body is parsed as
     * AlarmResponse, and a null parse result shows the server-abnormal alert.
     */
    @Override
    public void onSuccess2(String s) {
      Logger.debug(tag, getErrorCode()+" -> AddOrder.onSuccess() " + s);
      hideProgress();
      Gson jsonParser = new Gson();
      AlarmResponse alarmResponse = jsonParser.fromJson(s, AlarmResponse.class);

      if (alarmResponse!=null) {
        // Status 200 without items is not a success: it falls through to the generic dialog, which
        // would show status 200 and the message.
        if (alarmResponse.getStatus().equals("200") && alarmResponse.getItems()!=null) {
          Logger.debug(tag, "AddOrder.onSuccess() " + s);
          scheduleAlarms(alarmResponse.getItems());
          onOrderCompleted(alarmResponse.getOrderId(), alarmResponse.getOrderCode());

        } else if (alarmResponse.getStatus().equals("4075")) {
          EventTracker.logPurchaseFailed();
          onNewProductIntent();
          showDuplicateOrderDialog(alarmResponse);

        } else if (alarmResponse.getStatus().equals("4087")) {
          // 4087 leads to a dialog whose confirm restarts the app from SplashActivity.
          EventTracker.logPurchaseFailed();
          showOrderErrorDialog(alarmResponse);

        } else {
          EventTracker.logPurchaseFailed();
          LoginErrorDialogBuilder dialogBuilder = new LoginErrorDialogBuilder(context, alarmResponse);
          dialogBuilder.setTitle(getString(R.string.error_error_title));
          dialogBuilder.setMessage(String.format(getString(R.string.error_format_response_message), alarmResponse.getStatus(), alarmResponse.getMessage()));
          dialogBuilder.setPositiveButton(getString(android.R.string.ok), null);
          dialogBuilder.show();
        }
      } else {
        // JSON_PARSER_EXCEPTION
        EventTracker.logPurchaseFailed();
        AppUtils.showAlert(context, getString(R.string.error_server_abnormal_no_return));
      }
    }
  }

  // third-party payment order callback
  private class AddThirdPartyOrderCallback extends BaseCallback {

    public AddThirdPartyOrderCallback(BaseActivity context) {
      super(context);
    }

    /**
     * Parses the reply only to check status; a 200 reply is then read again as raw JSON for the
     * payment links.
     */
    @Override
    public void onSuccess2(String s) {
      Logger.debug(tag, getErrorCode()+" -> AddThirdPayOrder.onSuccess() " + s);
      hideProgress();
      Gson jsonParser = new Gson();
      BaseResponse response = jsonParser.fromJson(s, BaseResponse.class);
      if (response == null) {
        AppUtils.showAlert(CheckOrderBaseActivity.this.context, getString(R.string.error_server_abnormal_no_return));
        return;
      }
      if (response.getStatus().equals("200")) {
        try{
          JSONObject reader = new JSONObject(s);
          JSONArray array = reader.getJSONArray("items");
          // Both links come from the first item. If there is no hppUrl, the outer catch only
          // prints the stack trace and nothing is shown.
          String hppurl =  array.getJSONObject(0).getString("hppUrl");
          try {
            // A missing appLink, or a link no app can open, throws into the catch below, which
            // falls back to the in-app page.
            String linkurl = array.getJSONObject(0).getString("appLink");
            Uri u = Uri.parse(linkurl);
            Intent i = new Intent(Intent.ACTION_VIEW, u);
            startActivity(i);
          } catch (Exception e) {
            // no app link: open the payment page in-app
            Intent intent = new Intent(CheckOrderBaseActivity.this.context, CreditCardSecureActivity.class);
            intent.putExtra("url",hppurl);
            intent.putExtra("title",paymentLayout.getPayListAdapter().getSelectedPayment().getName());
            // Request 22 brings the result back to onActivityResult, which completes the order.
            startActivityForResult(intent, 22);
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        AlertDialog.Builder builder;
        // 4087 gets a restart on confirm; any other status gets an error dialog whose OK just
        // closes.
        if (response.getStatus().equals("4087")) {
          builder = new AlertDialog.Builder(CheckOrderBaseActivity.this.context)
              .setTitle(getString(R.string.error_error_title))
              .setMessage(response.getMessage())
              .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {restartApp(dialog,which);});    // onClick
        } else {
          LoginErrorDialogBuilder dialogBuilder = new LoginErrorDialogBuilder(CheckOrderBaseActivity.this.context, response);
          builder = dialogBuilder;
          builder.setTitle(getString(R.string.error_error_title));
          builder.setMessage(response.getMessage());
          dialogBuilder.setPositiveButton(getString(android.R.string.ok), null);
        }
        builder.show();
      }
    }

    /**
     * Clearing the task and starting SplashActivity restarts the app flow, then this checkout is
     * finished.
     */
    private void restartApp(DialogInterface dialog, int which) {
      Intent intent = new Intent(CheckOrderBaseActivity.this.context, SplashActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      context.finish();
    }
  }

  /**
   * Outer twin of the callback's restart, used by showOrderErrorDialog.
   */
  private void restartApp(DialogInterface dialog, int which) {
    Intent i = new Intent(context, SplashActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(i);
    finish();
  }

  private void onOrderCompleted(String orderId, String orderCode) {
    AlleyApplication mApp = (AlleyApplication) this.getApplication();
    // The flag and the unread-order preference let other screens see that a new order exists.
    mApp.setFlag("product_list", Boolean.TRUE);

    AppUtils.putBoolean("pref_is_order_unread", true, context);


    // analytics
    FacebookEvents.logPurchase(context, product, totalSalePrice);
    EventTracker.logPurchase(product, quantityView.getText().toString(), orderCode, totalSalePrice, String.valueOf(useMoney), String.valueOf(couponLayout.getCouponDiscount()), payTypeName);

    AlleyApi.getInstance().markOrderRead(orderId);

    PurchaseRecorder.recordPurchase(totalSalePrice, product.getProductId());

    openPurchaseSuccess(orderId);

    AppUtils.putBoolean("pref_is_purchased", true, context);
    // Pre-increment stores the old count plus one, e.g. 3 becomes 4; with no saved value the first
    // purchase stores 1.
    int count = AppUtils.getInt("pref_caoch_mark_buy_count", 0, context);
    AppUtils.putInt("pref_caoch_mark_buy_count", ++count, context);




    Logger.info(tag, "update Member Info in silent");
    // Member and product detail are refreshed so balance and stock reflect the purchase; 1202 is
    // passed as the callback's request code.
    AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(context, true));

    // update product status in background
    Logger.info(tag, "update Product Detail in background");
    AlleyApi.getInstance().getProductDetail(product.getProductId(), new ProductDetailCallback(1202, context));

    //將push的通知記錄註銷
    markNotificationRead();


  }


  public void showOrderErrorDialog(BaseResponse response) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setTitle(getString(R.string.error_error_title))
        .setMessage(response.getMessage())
        .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
          restartApp(dialog,which);});
    builder.show();
  }

  public void showDuplicateOrderDialog(BaseResponse response) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setMessage(response.getMessage())
        .setPositiveButton(getString(R.string.btn_buy), null)
        .setNegativeButton(getString(android.R.string.cancel),(dialog, which) -> {cancelCheckout(dialog,which);});
    builder.show();
  }


  /**
   * this will open {@link SuccessPurchaseActivity}
   * @param orderId id of the placed order
   */
  private void openPurchaseSuccess(String orderId) {
    // Only a 200 reply opens the success screen, using the first returned order.
    AlleyApi.getInstance().getOrderDetail(orderId, new ResponseHandler() {
      @Override
      public void onSuccess2(String s) {
        Gson jsonParser = new Gson();
        OrderListResponse response = jsonParser.fromJson(s, OrderListResponse.class);
        if (response.getStatus().equals("200")) {
          Order order = response.getItems().get(0);

          Bundle bundle = new Bundle();
          bundle.putParcelable("current_order", order);
          Intent intent = new Intent(context, SuccessPurchaseActivity.class);
          intent.putExtras(bundle);
          startActivity(intent);
        }
      }
    });
  }

  /**
   * Marks a stored push message read when it points at this product and arrived recently. If the
   * record isn't valid JSON, the ids stay null and nothing is marked.
   */
  private void markNotificationRead() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    String recordMsg = sharedPrefs.getString("pref_notification_record", "");
    String recordTime = sharedPrefs.getString("pref_notification_record_time", "2015-12-31 00:00:00");
    String contentId = null;
    String messageId = null;
    try {
      JSONObject reader = new JSONObject(recordMsg);
      contentId = reader.optString("contentId");
      messageId = reader.optString("messageId");
    } catch (Throwable e) {
    }

    // Now is formatted and parsed back with the same pattern, so both times share one-second
    // precision before they are compared.
    SimpleDateFormat formatNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String dateNow = formatNow.format(new Date());
    Date dateStart = null;
    Date dateEnd = null;
    try {
      dateStart = formatNow.parse(dateNow);
      dateEnd = formatNow.parse(recordTime);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    // "<= 0.5" holds while at most half a day has passed since the recorded time. The default
    // record time is far in the past, so without a stored record the check fails.
    if (contentId != null && (contentId.equals(product.getProductId()) || contentId.equals(String.valueOf(product.getFilter()))) && (dateStart.getTime() - dateEnd.getTime()) / (24.0 * 60 * 60 * 1000) <= 0.5) {
      AlleyApi.getInstance().markMessageRead(messageId, new ResponseHandler() {

        @Override
        public void onSuccess2(String s) {
          Logger.debug(tag, getErrorCode() + " onSuccess() " + s);
          Gson jsonParser = new Gson();
          BaseResponse response = jsonParser.fromJson(s, BaseResponse.class);
          // The status result is not used, so success or failure changes nothing here.
          response.getStatus().equals("200");
        }
      });
    }
  }

  private void cancelCheckout(DialogInterface dialog, int which) {
    // Cancel in the duplicate-order dialog leaves checkout as the back key would.
    onBackPressed();
  }

  /**
   * Checks the fields of the chosen invoice type (0 e-mail, 1 company, 2 mobile barcode), keeps them
   * for next time and puts them in extras; false after showing what is wrong. An e-mail invoice
   * accepts an empty address, but a company invoice requires one containing "@". A mobile barcode
   * must be exactly 8 characters.
   */
  static boolean readInvoice(Context context, InvoiceLayout invoiceLayout, int choice, Bundle extras) {
    String name = invoiceLayout.getName();
    String text = invoiceLayout.getText();
    String email = invoiceLayout.getEmail();
    // A choice outside 0 to 2, such as the default 5, matches no case and returns true without
    // touching extras or preferences.
    switch (choice) {
      case 0: // e-mail invoice
        if (!TextUtils.isEmpty(email) && !email.contains("@")) {
          AppUtils.showAlert(context, context.getString(R.string.error_data_invoice_email));
          return false;
        }
        invoiceLayout.writePreference("pref_invoice_email", email);
        extras.putString("email", email);
        break;
      case 1: // company invoice
        // The tax id must be non-empty and pass IdValidator, and a company name is required.
        // Preferences are written only after every check passes, so invalid input is never saved.
        if (TextUtils.isEmpty(text) || !IdValidator.isValidTaxId(text)) {
          AppUtils.showAlert(context, context.getString(R.string.error_data_invoice_twbid));
          return false;
        }
        if (TextUtils.isEmpty(name)) {
          AppUtils.showAlert(context, context.getString(R.string.text_hint_invoice_type_paper_name));
          return false;
        }
        if (!email.contains("@")) {
          AppUtils.showAlert(context, context.getString(R.string.error_data_invoice_email));
          return false;
        }
        invoiceLayout.writePreference("pref_invoice_company_name", name);
        invoiceLayout.writePreference("pref_invoice_tax_id", text);
        invoiceLayout.writePreference("pref_invoice_email", email);
        extras.putString("companyName", name);
        extras.putString("taxId", text);
        extras.putString("email", email);
        break;
      case 2: // mobile barcode
        // Only the length is checked, so a 7-character entry is rejected and any 8 characters
        // pass.
        if (text.length() != 8) {
          AppUtils.showAlert(context, context.getString(R.string.error_data_invoice_mobile_code_length));
          return false;
        }
        invoiceLayout.writePreference("pref_invoice_phone_code", text);
        extras.putString("mobileId", text);
        break;
    }
    return true;
  }
}

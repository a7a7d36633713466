/*
 * Redeems product orders found from a QR scan or a typed phone number. onScan or the phone dialog
 * asks AlleyApi for orders, and OrderListCallback keeps those with status 1, 14 or 20 and shows
 * them in a selectable list. Confirming sends one redeemOrder call per selected order, each
 * answered by its own RedeemResultCallback. The orders list, selectedOrders, redeemedOrders,
 * storeId and redeemMode are shared by these inner classes, so orders must be loaded before the
 * adapter or item clicks read it. A successful single redeem records the redeem in preferences,
 * opens NewMainActivity with the updated order and finishes this activity.
 */
package redeem2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.QRCodeRedeemActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.StoreDetailActivity;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderListResponse;
import com.teltatro.alley.data.OrderReturnResponse;
import com.teltatro.alley.data.ReminderData;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

import api.AlleyApi;
import api.BaseCallback;
import api.MemberInfoCallback;
import app.checkout.NumberUtils;
import app.checkout.ValueFormat;
import app.dialog.LoginErrorDialogBuilder;
import analytics.Analytics;
import util.AppUtils;
import util.Logger;
import json.JsonParser;

public class ProductRedeemHandler extends RedeemHandler {

    /**
     * Built from the runtime class name and also used for logging by the inner callback classes.
     */
    private final String TAG = getClass().getSimpleName();
    private QRCodeRedeemActivity activity;

    private Order currentOrder;
    /**
     * Filtered result of the latest order lookup; it stays null until the first successful
     * response, and the adapter and item click listener index straight into it.
     */
    private ArrayList<Order> orders;
    /**
     * Orders currently ticked. The adapter draws the check mark from it, and each
     * RedeemResultCallback removes its order when the reply arrives.
     */
    private LinkedList<Order> selectedOrders = new LinkedList<>();
    /**
     * Collects every order whose redeem reply came back, whether the server accepted it or not.
     */
    private LinkedList<Order> redeemedOrders = new LinkedList<>();
    private OrderListAdapter orderListAdapter;

    private String storeId;
    /**
     * Set to 0 when exactly one order is confirmed and 1 for more. It decides whether success
     * navigates away and whether a rejection shows a dialog.
     */
    private int redeemMode;
    /**
     * Quantity sent with each redeem request; it is also used to decide whether an order is used
     * up.
     */
    private int redeemNumber;

    public ProductRedeemHandler(QRCodeRedeemActivity activity) {
        this.activity = activity;
        // Requires the launching intent to carry extras. redeemNumber falls back to 1 when the
        // intent has no redeem_number.
        currentOrder = activity.getIntent().getExtras().getParcelable("current_order");
        redeemNumber = activity.getIntent().getIntExtra("redeem_number", 1);
    }

    /**
     * Appends the order's store name and product id to two parallel lists stored as JSON under
     * pref_comment_reminder_comment. When nothing is stored yet, a fresh ReminderData starts with
     * empty lists. Entries are appended without checking for duplicates, so redeeming the same
     * product twice stores it twice.
     */
    private void saveReminderData(Order currentOrder) {
        ArrayList<String> arrStoreName = new ArrayList<>();
        ArrayList<String> arrStoreProductId = new ArrayList<>();
        JsonParser jsp = new JsonParser();
        ReminderData reminderData = new ReminderData();

        SharedPreferences cacheSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = cacheSharedPreferences.edit();

        String strReminderData = cacheSharedPreferences.getString("pref_comment_reminder_comment", null);
        if (strReminderData != null) {
            reminderData = jsp.fromJson(strReminderData, ReminderData.class);
            arrStoreName = reminderData.getStoreName();
            arrStoreProductId = reminderData.getProductID();
        }

        // Both lists grow together, so entry i of one always pairs with entry i of the other.
        arrStoreName.add(currentOrder.getStoreName());
        arrStoreProductId.add(currentOrder.getProductId());
        reminderData.setStoreName(arrStoreName);
        reminderData.setProductID(arrStoreProductId);
        // apply() writes to disk asynchronously, but the in-memory preference value changes at
        // once.
        editor.putString("pref_comment_reminder_comment", jsp.toJson(reminderData));
        editor.apply();
    }

    /**
     * Marks the stored notification as read when its contentId equals either this order's product
     * order id or its filter value turned into a string.
     */
    private void dismissMatchingNotification(Order order) {
        String strRecord = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_notification_record", "");

        String contentId = null;
        String messageId = null;
        // An empty or malformed record makes the JSONObject constructor throw. The throw is
        // swallowed and contentId stays null, so nothing is marked.
        try {
            JSONObject joRecord = new JSONObject(strRecord);
            contentId = joRecord.optString("contentId");
            messageId = joRecord.optString("messageId");
        } catch (Throwable ignored) {
        }
        if (contentId != null) {
            boolean b1 = contentId.equals(order.getProductOrderId());
            boolean b2 = contentId.equals(String.valueOf(order.getFilter()));
            if (b1 || b2) {
                AlleyApi.getInstance().markNotificationRead(messageId);
            }
        }
    }

    /**
     * Looks up the scanned store's orders, requesting statuses "1,4,13,14".
     */
    @Override
    public void onScan(String productStoreId) {
        // alley pay scan 商品
        Analytics.trackEvent(activity.getString(R.string.ga_category_alleypay),
                activity.getString(R.string.ga_action_scanner_product),
                activity.getString(R.string.ga_label_scanner_scan));

        AlleyApi.getInstance().getOrdersByStore(productStoreId, "1,4,13,14", new OrderListCallback(activity));
        // Remembered for the no-order dialog's shopping button; the phone-number lookup does not
        // set it.
        storeId = productStoreId;
        Logger.debug(TAG, "mProductStoreId = " + storeId);
    }

    /**
     * Asks for a phone number and looks up that number's orders. A blank entry does nothing except
     * hide the keyboard.
     */
    @Override
    public void showInputDialog() {
        // alley pay 使用手機
        Analytics.trackEvent(activity.getString(R.string.ga_category_alleypay),
                activity.getString(R.string.ga_action_scanner_product),
                activity.getString(R.string.ga_label_scanner_phone));

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.cust_input_dialog, null);
        alertDialog.setTitle(activity.getResources().getString(R.string.message_prompt));
        alertDialog.setMessage(activity.getResources().getString(R.string.message_order_redeem_input));
        final EditText editTextInput = dialogView.findViewById(R.id.editTextInput);
        alertDialog.setView(dialogView);

        alertDialog.setPositiveButton(activity.getResources().getString(R.string.text_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String phoneNumber = editTextInput.getText().toString().trim();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // Without member info the lookup is refused: member info is requested again
                    // and a not-logged-in error is shown instead.
                    if (activity.getMemberInfo() == null) {
                        // 未登入
                        AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(activity, true));
                        activity.showErrorDialog(activity.getString(R.string.warning_not_login_yet), false);
                    } else {
                        activity.showLoading();
                        AlleyApi.getInstance().getOrdersByPhone(phoneNumber, "1,4,13,14", new OrderListCallback(activity));
                    }
                }
                // toggleSoftInput flips the keyboard state, so this closes the keyboard that was
                // forced open when the dialog appeared; the cancel button does the same.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
            }
        });

        // 返回鈕
        alertDialog.setNegativeButton(activity.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
            }
        });

        alertDialog.show();

        // Forces the keyboard open for the input field right after the dialog is shown.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Caches each row's subviews in the row's tag so recycled rows skip findViewById.
     */
    private class ProductItemHolder {
        TextView storeName;
        TextView productName;
        TextView openHours;
        ImageView checkImage;
    }

    /**
     * Renders the outer orders list and reads orders and selectedOrders directly, so
     * notifyDataSetChanged is needed after either one changes.
     */
    private class OrderListAdapter extends BaseAdapter {
        private final String TAG = OrderListAdapter.class.getSimpleName();
        private LayoutInflater inflater;

        public OrderListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProductItemHolder productItemHolder = null;

            // A null convertView means a new row is inflated and its holder attached; otherwise
            // the recycled row's holder is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.alleypay_product_item, null);
                productItemHolder = new ProductItemHolder();
                productItemHolder.storeName = convertView.findViewById(R.id.store_name);
                productItemHolder.productName = convertView.findViewById(R.id.product_name);
                productItemHolder.openHours = convertView.findViewById(R.id.open_hours);
                productItemHolder.checkImage = convertView.findViewById(R.id.image_check);
                convertView.setTag(productItemHolder);
            } else {
                productItemHolder = (ProductItemHolder) convertView.getTag();
            }

            Order order = orders.get(position);
            productItemHolder.storeName.setText(order.getStoreName());
            productItemHolder.productName.setText(order.getProductName());
            productItemHolder.openHours.setText(order.getProductTime());
            // The check mark uses INVISIBLE rather than GONE, so the row keeps the same layout
            // whether or not it is selected.
            if (selectedOrders.contains(order)) {
                productItemHolder.checkImage.setVisibility(View.VISIBLE);
            } else {
                productItemHolder.checkImage.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Handles the order lookup started by onScan or by the phone dialog.
     */
    private class OrderListCallback extends BaseCallback {

        public OrderListCallback(QRCodeRedeemActivity activity) {
            super(activity);
        }

        @Override
        public void onError(String errorCode, String message) {
            // Returns to the scanner view and hides the progress that the phone path showed before
            // it delegates error handling to BaseCallback.
            ProductRedeemHandler.this.activity.showScannerView();
            Logger.error(TAG, "onFail() " + errorCode + message);
            super.onError(errorCode, message);
            activity.hideProgress();
        }

        @Override
        public void onSuccess2(String strResponse) {
            Logger.info(TAG, getErrorCode() + " onSuccess() " + strResponse);
            OrderListResponse response = new JsonParser().fromJson(strResponse, OrderListResponse.class);
            // A status other than "200" shows no dialog; only the scanner view is restored at the
            // end.
            if (response.getStatus().equals("200")) {
                orders = new ArrayList<>();
                for (Order order : response.getItems()) {
                    // Only statuses "1", "14" and "20" are offered for redeeming. For example,
                    // three items with status 1, 4 and 14 leave two rows.
                    if ("1".equals(order.getOrderStatus()) || "14".equals(order.getOrderStatus()) || "20".equals(order.getOrderStatus())) {
                        orders.add(order);
                    }
                }

                // When no order can be redeemed, confirm finishes the activity, and the
                // go-shopping button is added only when a store id was scanned.
                if (orders.size() == 0) {
                    // 查無訂單
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(R.string.message_no_order);
                    alertDialog.setPositiveButton(activity.getResources().getString(R.string.text_confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Analytics.trackEvent(activity.getString(R.string.ga_category_alleypay),
                                            activity.getString(R.string.ga_action_scanner_product),
                                            activity.getString(R.string.ga_label_scanner_fail));
                                    activity.finish();
                                }
                            });
                    if (!TextUtils.isEmpty(storeId)) {
                        alertDialog.setNegativeButton(activity.getString(R.string.text_go_shopping), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(activity, StoreDetailActivity.class);
                                intent.putExtra("extra_is_store_id", storeId);
                                activity.startActivity(intent);
                            }
                        });
                    }
                    alertDialog.show();
                } else if (orders.size() >= 1) {
                    // 多筆訂單
                    selectedOrders.clear();
                    // Builds a dialog with a centred custom title and a ListView backed by a new
                    // OrderListAdapter. Selections are cleared just before this, so each new
                    // lookup starts with nothing ticked.
                    final View dialogView = activity.getLayoutInflater().inflate(R.layout.alleypay_product_item_listview, null);
                    TextView titleView = new TextView(activity);
                    titleView.setText(activity.getResources().getString(R.string.message_order));
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setTextColor(activity.getResources().getColor(R.color.light_gray));
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    titleView.setPadding(0, 40, 0, 40);
                    ListView listView = dialogView.findViewById(R.id.custom_list);
                    orderListAdapter = new OrderListAdapter(activity);
                    listView.setAdapter(orderListAdapter);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCustomTitle(titleView);
                    builder.setView(dialogView);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Clearing first means each tap leaves exactly the tapped order
                            // selected, replacing any earlier choice.
                            selectedOrders.clear();
                            Order selectedOrder = orders.get(position);
                            if (selectedOrders.contains(selectedOrder)) {
                                selectedOrders.remove(selectedOrder);
                            } else {
                                selectedOrders.add(orders.get(position));
                            }
                            orderListAdapter.notifyDataSetChanged();
                        }
                    });

                    // Not cancelable, so the dialog closes only through confirm or cancel.
                    builder.setCancelable(false);
                    builder.setPositiveButton(activity.getResources().getString(R.string.text_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedOrders.size() > 0) {
                                activity.showProgress();
                                // 0: single order redeemed on its own, 1: batch redeem
                                redeemMode = (selectedOrders.size() == 1) ? 0 : 1;
                                // Sends one redeemOrder request per selected order, each with a
                                // callback bound to that order. The member id comes from the
                                // signed-in member info, and redeemNumber is sent as the quantity.
                                for (Order order : selectedOrders) {
                                    String orderId = order.getProductOrderId();
                                    String storeId = order.getStoreId();

                                    AlleyApi.getInstance().redeemOrder(
                                            activity.getMemberInfo().getMemberId(), orderId, redeemNumber, storeId, "",
                                            new RedeemResultCallback(order));
                                }
                            } else {
                                // 未選擇
                                AppUtils.showToast(activity, activity.getString(R.string.message_no_select));
                                // With nothing selected, a toast is shown and scanning restarts.
                                ProductRedeemHandler.this.activity.restartScan();
                            }
                        }
                    });

                    builder.setNegativeButton(activity.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the whole activity.
                            activity.finish();
                        }
                    });
                    builder.show();
                }
            }
            // Runs after every response, so the scanner view comes back even behind a dialog shown
            // above.
            ProductRedeemHandler.this.activity.showScannerView();
        }
    }

    /**
     * Handles one order's redeem reply. The order is bound at construction, so replies arriving in
     * any order each update their own order.
     */
    private class RedeemResultCallback extends BaseCallback {

        private Order order;

        RedeemResultCallback(Order order) {
            super(ProductRedeemHandler.this.activity);
            this.order = order;
        }

        /**
         * Called where a batch reply needs no per-order UI; it does nothing.
         */
        private void onRedeemSkipped() {
        }

        @Override
        public void onError(String errorCode, String message) {
            Logger.error(TAG, "onFail() " + errorCode + message);
            ProductRedeemHandler.this.activity.hideProgress();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.error_error_title));
            builder.setMessage(R.string.error_timeout);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProductRedeemHandler.this.activity.restartScan();
                }
            });
            builder.show();
        }

        @Override
        public void onSuccess2(String strResponse) {
            Logger.info(TAG, getErrorCode() + " onSuccess() " + strResponse);
            JsonParser jp = new JsonParser();
            OrderReturnResponse orr = jp.fromJson(strResponse, OrderReturnResponse.class);
            // The order leaves selectedOrders and joins redeemedOrders whatever status the server
            // returned.
            selectedOrders.remove(order);
            redeemedOrders.add(order);
            if (orr.getStatus().equals("200")) {
                // 核銷成功
                Analytics.trackEvent(activity.getString(R.string.ga_category_redeem),
                        activity.getString(R.string.ga_action_redeem_success));
                // pref_is_redeemed is set to true after any accepted redeem.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("pref_is_redeemed", true);
                editor.apply();

                // 更新訂單狀態
                if (order.getOrderStatus().equals("1") || order.getOrderStatus().equals("20")) {
                    // Status 1 or 20 becomes 2 only when the order holds a single unit or this
                    // redeem takes all available units. For example, available "3" with
                    // redeemNumber 3 gives "2", while available "5" leaves the status as it was.
                    // Status 14 always becomes 15.
                    if (NumberUtils.parseInt(order.getTotalQuantity()) == 1 ||
                            NumberUtils.parseInt(order.getAvailableQuantity()) == redeemNumber) {
                        order.setOrderStatus("2");
                    }
                } else if (order.getOrderStatus().equals("14")) {
                    order.setOrderStatus("15");
                }
                // The redeem date and time come from the first item of the reply, so the reply
                // must hold at least one item.
                order.setRedeemDate(orr.getItems().get(0).getRedeemDate());
                order.setRedeemTime(orr.getItems().get(0).getRedeemTime());

                dismissMatchingNotification(order);

                // For a single redeem, the reminder is saved, then NewMainActivity opens with
                // function id 31 and the order's redeem details, and this activity finishes.
                if (redeemMode == 0) {
                    saveReminderData(order);
                    activity.hideProgress();
                    Intent record = new Intent(activity, NewMainActivity.class);

                    record.putExtra("extra_function_id", 31);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("current_order", order);
                    bundle.putString("order_status", order.getOrderStatus());
                    bundle.putString("order_redeem_date", order.getRedeemDate());
                    bundle.putString("order_redeem_time", order.getRedeemTime());
                    bundle.putString("order_redeem_store", orr.getItems().get(0).getStoreName());
                    // The remaining quantity is the available quantity with redeemNumber taken off
                    // by ValueFormat.subtractInt, passed as a string.
                    bundle.putString("order_available_quantity",
                            ValueFormat.subtractInt(order.getAvailableQuantity(), redeemNumber));
                    bundle.putString("redeem_number", String.valueOf(redeemNumber));

                    record.putExtras(bundle);
                    record.putExtra("is_from_home_redeem", true);
                    activity.startActivity(record);
                    activity.finish();
                } else {
                    onRedeemSkipped();
                }

            } else {
                // In batch mode a rejected order is skipped without a dialog. Otherwise the server
                // message is shown, replaced by a fixed title and text for status "4010", and OK
                // restarts scanning.
                if (redeemMode != 1) {
                    LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(activity, orr);
                    builder.setMessage(orr.getMessage());
                    if (orr.getStatus().equals("4010")) {
                        builder.setTitle(activity.getString(R.string.warning_redeem_error_title));
                        builder.setMessage(activity.getString(R.string.warning_redeem_error_content));
                    }
                    builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProductRedeemHandler.this.activity.restartScan();
                        }
                    });
                    builder.show();
                } else {
                    onRedeemSkipped();
                }
            }
            // Progress is hidden after every reply, including each reply in batch mode.
            activity.hideProgress();
        }
    }
}

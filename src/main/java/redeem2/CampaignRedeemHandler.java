/*
 * Redeems a campaign code, either scanned or typed into a dialog, through AlleyApi.redeemCampaign
 * and reports the money and points involved. On every reply, CampaignCallback first hides the
 * progress indicator and restores the scanner view. On status "200" with at least one item, it
 * then refreshes member info, broadcasts a member-info change and shows the result amounts. Other
 * replies and errors show a dialog whose OK button restarts scanning. The analytics fail event is
 * sent only from the path for a status other than "200".
 */
package redeem2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teltatro.alley.QRCodeRedeemActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.CampaignRedeem;
import com.teltatro.alley.data.CampaignRedeemResponse;

import api.AlleyApi;
import api.BaseCallback;
import api.MemberInfoCallback;
import app.dialog.LoginErrorDialogBuilder;
import analytics.Analytics;
import util.CallerTag;
import util.Logger;
import json.JsonParser;

public class CampaignRedeemHandler extends RedeemHandler {
    private final String tag = getClass().getSimpleName();
    /**
     * Shared with CampaignCallback, which assigns to it the same activity this handler passed in.
     */
    private QRCodeRedeemActivity activity;

    /**
     * Package-private, so instances are built from within this package, as RedeemHandlerFactory
     * does.
     */
    CampaignRedeemHandler(QRCodeRedeemActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScan(String code) {
        Analytics.trackEvent(activity.getString(R.string.ga_category_alleypay),
                activity.getString(R.string.ga_action_scanner_campaign),
                activity.getString(R.string.ga_label_scanner_scan)
        );
        // The scanned text is sent as is; no progress indicator is shown on this path, though the
        // callback still calls hideProgress.
        AlleyApi.getInstance().redeemCampaign(code, new CampaignCallback(activity));
    }

    @Override
    public void showInputDialog() {
        Logger.info(tag, CallerTag.get() + "showInputAlertDialog");
        Analytics.trackEvent(activity.getString(R.string.ga_category_alleypay),
                activity.getString(R.string.ga_action_scanner_campaign),
                activity.getString(R.string.ga_label_scanner_phone)
        );
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.message_prompt));
        builder.setMessage(activity.getResources().getString(R.string.message_campaign_redeem_input));
        final View inputTV = activity.getLayoutInflater().inflate(R.layout.cust_input_dialog, null);
        final EditText input = inputTV.findViewById(R.id.editTextInput);
        builder.setView(inputTV);
        builder.setPositiveButton(
                activity.getResources().getString(R.string.text_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String inputCouponNo = input.getText().toString().trim();
                        // Empty trimmed input skips both the request and the progress indicator,
                        // but the keyboard toggle below still runs.
                        if (!inputCouponNo.equals("")) {
                            // Shown before the request; each CampaignCallback outcome calls
                            // hideProgress.
                            activity.showProgress();
                            AlleyApi.getInstance().redeemCampaign(
                                    inputCouponNo,
                                    new CampaignCallback(activity));
                        }
                        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE
                        );
                        // getSystemService may return null, so the toggle is guarded; the toggle
                        // flips the keyboard that showInputDialog forced open.
                        if (mgr != null) {
                            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                    }
                }
        );
        builder.setNegativeButton(activity.getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE
                        );
                        if (mgr != null) {
                            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                    }
                }
        );

        builder.show();

        // Forced open once the dialog is showing so typing can start at once; each button later
        // toggles it closed.
        InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (m != null) {
            m.toggleSoftInput(
                    InputMethodManager.SHOW_FORCED,
                    0
            );
        }
    }

    private class CampaignCallback extends BaseCallback {
        CampaignCallback(QRCodeRedeemActivity activity) {
            super(activity);
            CampaignRedeemHandler.this.activity = activity;
        }

        /**
         * Logs status and message but shows only the generic timeout text; the dialog is
         * non-cancelable, so OK, which restarts scanning, is the only exit.
         */
        @Override
        public void onError(String status, String message) {
            Logger.error(tag, "onFail() " + status + message);
            activity.hideProgress();
            CampaignRedeemHandler.this.activity.showScannerView();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.error_error_title));
            builder.setMessage(R.string.error_timeout);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CampaignRedeemHandler.this.activity.restartScan();
                        }
                    });
            builder.show();
        }

        @Override
        public void onSuccess2(String str) {
            Logger.info(tag, getCallerName() + " onSuccess() " + str);
            // Runs before parsing, so both the success branch and the failure branch leave the
            // progress hidden and the scanner visible.
            activity.hideProgress();
            CampaignRedeemHandler.this.activity.showScannerView();

            JsonParser jp = new JsonParser();
            CampaignRedeemResponse resp = jp.fromJson(
                    str,
                    CampaignRedeemResponse.class
            );

            // Success needs status "200" and a non-null, non-empty item list; a "200" reply with
            // no items falls to the failure dialog.
            if (resp.getStatus().equals("200") && resp.getItems() != null
                    && !resp.getItems().isEmpty()) {
                // Refreshes member info in the background, while the broadcast below notifies
                // "intent.action.MEMBER_INFO_CHANGE" listeners.
                AlleyApi.getInstance().getMemberInfo(
                        new MemberInfoCallback(activity)
                );
                CampaignRedeem campaignRedeem = resp.getItems().get(0);
                Intent intent = new Intent("intent.action.MEMBER_INFO_CHANGE");
                activity.sendBroadcast(intent);
                // The format string receives four values in this order: result money, result
                // point, info money, info point, so the resource's placeholders must keep that
                // order; the flag passed is true, whereas the AlleyPay login warning passes false.
                CampaignRedeemHandler.this.activity.showErrorDialog(
                        String.format(
                                activity.getString(R.string.message_campaign_redeem_result),
                                campaignRedeem.getResult().getMoney(),
                                campaignRedeem.getResult().getPoint(),
                                campaignRedeem.getInfo().getMoney(),
                                campaignRedeem.getInfo().getPoint()
                        )
                        // success!
                        , true
                );
            } else {
                Logger.debug(tag, "get response failed");
                // Built from the parsed response; its cancelable flag is not set here, and only
                // the OK button sends the fail event and restarts scanning.
                LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(activity, resp);
                builder.setMessage(resp.getMessage());
                builder.setPositiveButton(
                        activity.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Records the failed campaign redeem only when the user confirms
                                // the dialog.
                                Analytics.trackEvent(activity.getString(R.string.ga_category_alleypay),
                                        activity.getString(R.string.ga_action_scanner_campaign),
                                        activity.getString(R.string.ga_label_campaign_scanner_fail)
                                );
                                CampaignRedeemHandler.this.activity.restartScan();
                            }
                        }
                );


                builder.show();
            }
        }
    }
}

/*
 * Checks a login account typed by the member and asks the server to re-verify it, then routes the
 * member by the server's reply. The sign-in button's click handler validates the input, disables
 * the button, calls reVerifyAccount and shows a loading indicator. ReVerifyCallback then hides the
 * loading indicator and takes one of three paths. A merge action or a status of 200 navigates to
 * destination 30 with the returned phone. Any other reply, or a transport error, shows an error
 * dialog. The button is re-enabled on every path except the two navigation paths.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import adapter.PhoneActionData;

import api.AlleyApi;

import app.callback.ResponseHandler;

import com.teltatro.alley.R;

import util.AppUtils;
import util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allow member verify to re-input login account and dispatch verify action, compatible old member account.
 */
public class ForgotPasswordFragment extends BaseFragment {
    private final String logTag = ForgotPasswordFragment.class.getSimpleName();

    private String account;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up from rootView afterwards, so inflation must come before initViews.
        rootView = inflater.inflate(R.layout.forget_password_fragment, null);
        initViews();
        readArguments();
        return rootView;
    }

    public void setupMenu() {
        super.setNavBar(R.menu.menu_service);
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Uri clickUri, String result) {
    }

    @Override
    public void initViews() {
        super.initViews();
        setupMenu();

        rootView.findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in the field, not a local, so that each tap replaces the account sent to
                // the server.
                account = ((EditText) rootView.findViewById(R.id.edit_forgot_account)).getText().toString().trim();
                // An empty account shows a warning and sends nothing.
                if (account.length() == 0) {
                    AppUtils.showToast(getActivity(), getString(R.string.warning_login_input_empty));
                    return;
                } else if (!account.contains("@") &&
                        !(10 == account.length() && account.matches("[0]{1}[9]{1}[0-9]{8}"))) {
                    // The account is accepted either as an email (it contains "@") or as a
                    // ten-digit number starting with "09". For example "0912345678" passes, while
                    // "912345678" and "0812345678" both fail.
                    AppUtils.showToast(getActivity(), getString(R.string.warning_login_input_wrong));
                    return;
                }

                // The button is disabled before the request, so repeated taps cannot send
                // duplicate requests. Each callback path is responsible for enabling it again.
                rootView.findViewById(R.id.btn_sign_in).setClickable(false);
                // The value 1101 is passed to the handler as its error code and is echoed in the
                // success log through getErrorCode().
                AlleyApi.getInstance().reVerifyAccount(account, new ReVerifyCallback(1101));
                showLoading(getString(R.string.message_loading_data));
            }
        });
    }

    @Override
    public void readArguments() {
        super.readArguments();
    }

    /**
     * Handles the reply to reVerifyAccount. Every path hides the loading indicator first.
     */
    private class ReVerifyCallback extends ResponseHandler {
        public ReVerifyCallback(int errorCode) {
            super(errorCode);
        }

        @Override
        public void onError(String title, String content) {
            Logger.error(logTag, "onFail() " + title + content);
            hideLoading();
            // The button is re-enabled even when the fragment is no longer active, so a retry
            // stays possible if the view comes back.
            rootView.findViewById(R.id.btn_sign_in).setClickable(true);

            // The dialog needs a live Activity context; when the fragment is detached, only the
            // log and the button reset happen.
            if (isActive() &&
                    getActivity() != null) {

                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(getString(R.string.error_error_title));
                dialogBuilder.setMessage(String.format(getString(R.string.error_format_response_message), title, content));
                dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialogBuilder.show();
            }
        }

        @Override
        public void onSuccess2(String result) {
            Logger.info(logTag, getErrorCode() + " onSuccess() " + result);
            hideLoading();

            // parse JSON
            JSONObject inputJsonObject = null;
            try {
                // A reply that is not valid JSON leaves inputJsonObject null and falls through to
                // the final else branch.
                inputJsonObject = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (inputJsonObject != null) {
                // convert to content values
                String[] columnKeys = new String[] {"status", "message", "items"};
                PhoneActionData jsonData = new PhoneActionData(inputJsonObject);
                jsonData.setColumnKeys(columnKeys);
                ContentValues contentValues = jsonData.getContentValues();

                // check reVerify Ok
                if (contentValues.containsKey("action") &&
                        contentValues.getAsString("action").equals("merge")) {
                    Logger.debug(logTag, "Action imply merge");

                    Bundle args = new Bundle();
                    args.putBoolean("extra_old_member_merge", true);
                    args.putString("extra_account_phone", contentValues.getAsString("phone"));
                    if (null != host) {
                        // The merge path returns right after navigating and does not re-enable the
                        // button.
                        host.navigateTo(30, args, false);
                    }
                    return;
                }
                else if (200 == contentValues.getAsInteger("status")) {

                    String phone = contentValues.getAsString("phone");
                    Bundle args = new Bundle();
                    args.putString("extra_account_phone", phone);
                    if (null != host) {
                        // Passes true as the third argument, where the merge path passes false;
                        // this is the only difference between the two navigations besides the
                        // merge flag.
                        host.navigateTo(30, args, true);
                    }
                }
                else {
                    Logger.error(logTag, "reVerify error: " + contentValues.getAsString("error")
                            + contentValues.getAsString("status") + contentValues.getAsString("message"));
                    if (isActive() && getActivity() != null) {
                        dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle(getString(R.string.error_error_title));
                        // The dialog shows the server's status and message through the same format
                        // string used for transport errors.
                        dialogBuilder.setMessage(String.format(getString(R.string.error_format_response_message),
                                contentValues.getAsString("status"), contentValues.getAsString("message")));
                        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialogBuilder.show();
                    }
                }
                rootView.findViewById(R.id.btn_sign_in).setClickable(true);
            } else {
                Logger.debug(logTag, "login return null");
                rootView.findViewById(R.id.btn_sign_in).setClickable(true);
            }
        }

    }
}

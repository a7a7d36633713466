/*
 * Verifies a phone number with a code that the user types or that an incoming SMS fills in, then
 * signs the account in and loads its data through a chain of API callbacks. The sign-in button
 * sends the phone and code to either the old-member login or the code login, chosen by an argument
 * that is read before the views are set up. On status 200 the token is stored, member info is
 * fetched silently, and its success fetches the profile, which then either clears payment data or
 * loads credit cards before onVerifySuccess reports RESULT_OK to the host. Each callback's onError
 * hides progress, logs out and broadcasts a data-updated intent.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.LoginActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.CreditCard;
import com.teltatro.alley.data.CreditCardResponse;
import com.teltatro.alley.data.LoginReturnDataAdapter;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.MemberInfoResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.Analytics;
import analytics.FacebookEvents;
import api.AlleyApi;
import api.BaseCallback;
import app.checkout.Broadcasts;
import app.checkout.PaymentManager;
import exceptions.ApiException;
import exceptions.CardLoadException;
import json.JsonParser;
import util.AppUtils;
import util.Logger;

public class VerifyPhoneFragment extends BaseFragment
{
    /**
     * Used both as the log tag and as the RequestID extra of the broadcast sent by
     * broadcastDataUpdated.
     */
    private final String logTag = VerifyPhoneFragment.class.getSimpleName();
    /**
     * Assigned in onActivityCreated. The callbacks and broadcasts below use it, so it is null
     * until that point.
     */
    private BaseActivity activity;
    private String account_phone;
    /**
     * Selects loginOldMember instead of loginWithCode when the sign-in button is pressed. It
     * defaults to false when the argument is absent.
     */
    private boolean isOldMemberMerge = false;

    /**
     * Logs out first and only then broadcasts action.data.updated, so receivers act after the
     * logout. The fragment tag is the RequestID, and 1104 is sent as both Message and
     * RequestContentType.
     */
    private void broadcastDataUpdated()
    {
        AlleyApi.getInstance().logout(activity);
        Intent intent = new Intent("action.data.updated");
        intent.putExtra("RequestID", logTag);
        intent.putExtra("Message", 1104);
        intent.putExtra("RequestContentType", 1104);
        activity.sendBroadcast(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Logger.info(logTag, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        activity = (BaseActivity) getActivity();

        // Order matters: readArguments must set account_phone and isOldMemberMerge before
        // initViews shows the phone and wires the click handler that reads both.
        initCallbacks();
        readArguments();
        initViews();
    }

    @Override
    public void onCreate2(Bundle savedInstanceState)
    {
        super.onCreate2(savedInstanceState);
        // Reports a completed-registration analytics event each time this fragment is created.
        FacebookEvents.logCompleteRegistration(getActivity());
    }

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.verify_fragment, container, false);
        return rootView; //Host will attach view. Don't attach view in inflater yourself.
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Uri fileUri, String filePath)
    {
    }

    /**
     * Called from initViews to install the menu_service navigation bar.
     */
    public void addMenu()
    {
        super.setNavBar(R.menu.menu_service);
    }

    /**
     * Handles the loginWithCode response. On success it stores the token, starts the silent
     * member-info request and navigates to the current route.
     */
    private class LoginCallback extends BaseCallback
    {
        LoginCallback(BaseActivity activity)
        {
            super(activity);
        }

        @Override
        public void onError(String errorCode, String errorText)
        {
            Logger.error(logTag, "onFail() " + errorCode + errorText);
            hideProgress();
            broadcastDataUpdated();
            super.onError(errorCode, errorText);
        }

        @Override
        public void onSuccess2(String response)
        {
            Logger.info(logTag, getRequestCode() + " onSuccess()");

            JSONObject jsonObject = null;
            try
            {
                jsonObject = new JSONObject(response);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // On a parse failure the error path runs, which logs out and broadcasts. Execution
                // then continues with jsonObject still null, so the null branch logs and the
                // button is re-enabled.
                onError("", e.getMessage());
            }

            if (jsonObject != null)
            {
                // The adapter flattens the response into ContentValues. Besides these keys, token,
                // error and message are also read from the result below.
                String[] pKeys = new String[]{"status", "message", "items"};
                LoginReturnDataAdapter response_adapter = new LoginReturnDataAdapter(jsonObject);
                response_adapter.setColumnKeys(pKeys);

                ContentValues contentValues = response_adapter.getContentValues();
                int status = 0;

                status = contentValues.getAsInteger("status");

                if (200 == status)
                {
                    /**
                     * Save Token
                     * */
                    String token = contentValues.getAsString("token");
                    // The token goes into preferences and onto the shared API instance before the
                    // member-info request below is issued.
                    AppUtils.putString("pref_token", token, getActivity());
                    AlleyApi.getInstance().setToken(token);
                    /**
                     * Save Account Login Status
                     * */
                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putBoolean("pref_is_login", true);
                    editor.apply();

                    /**
                     * Update Member Info
                     * */
                    Logger.info(logTag, "update Member Info in silent");
                    // silent is true, so a non-200 member-info status shows no dialog. A status of
                    // 4022 still logs out.
                    AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback((BaseActivity) getActivity(), true));

                    // Navigation happens right away and does not wait for the member-info request
                    // to finish.
                    String route = getCurrentRoute();
                    AppUtils.goToRoute(getActivity(), route);
                }
                else
                {
                    // On any non-200 status, the progress is hidden and a dialog shows the status
                    // and message. Its OK button only closes it.
                    hideProgress();
                    Logger.error(logTag, "login error:" + contentValues.getAsString("error") + contentValues.getAsString("status") + contentValues.getAsString("message"));
                    alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getString(R.string.error_error_title));
                    alertDialog.setMessage(String.format(getString(R.string.error_format_response_message), contentValues.getAsString("status"), contentValues.getAsString("message")));
                    alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    alertDialog.show();
                }
            }
            else
            {
                Logger.debug(logTag, "verify return null");
            }
            // Re-enables the button that the click handler disabled before sending the request.
            rootView.findViewById(R.id.btn_sign_in).setClickable(true);
        }
    }

    /**
     * Same flow as LoginCallback, except that a response carrying oldToken is first routed to a
     * separate screen.
     */
    private class OldMemberLoginCallback extends BaseCallback
    {
        OldMemberLoginCallback(BaseActivity activity)
        {
            super(activity);
        }

        @Override
        public void onError(String errorCode, String errorText)
        {
            Logger.error(logTag, "onFail() " + errorCode + errorText);
            hideProgress();
            broadcastDataUpdated();
            super.onError(errorCode, errorText);
        }

        @Override
        public void onSuccess2(String response)
        {
            Logger.info(logTag, "OldMember Login onSuccess()");

            JSONObject jsonObject = null;
            try
            {
                jsonObject = new JSONObject(response);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                onError("", e.getMessage());
            }

            if (jsonObject != null)
            {
                String[] keys = new String[]{"status", "message", "items"};
                LoginReturnDataAdapter response_adapter = new LoginReturnDataAdapter(jsonObject);
                response_adapter.setColumnKeys(keys);

                ContentValues contentValues = response_adapter.getContentValues();
                int status = 0;

                // When oldToken is present, the email, phone and oldToken go to navigation target
                // 34. The method then returns before the status check, so the sign-in button is
                // not re-enabled here.
                if (contentValues.containsKey("oldToken"))
                {
                    Bundle args = new Bundle();
                    args.putString("email", contentValues.getAsString("email"));
                    args.putString("phone", contentValues.getAsString("phone"));
                    args.putString("oldToken", contentValues.getAsString("oldToken"));

                    // With no host attached, nothing navigates and the method still returns.
                    if (null != host)
                    {
                        host.navigateTo(34, args, false);
                    }
                    return;
                }
                else
                {
                    status = contentValues.getAsInteger("status");
                    if (200 == status)
                    {
                        /**
                         * Save Token
                         * */
                        String token = contentValues.getAsString("token");
                        AppUtils.putString("pref_token", token, getActivity());
                        AlleyApi.getInstance().setToken(token);
                        /**
                         * Save Account Login Status
                         * */
                        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putBoolean("pref_is_login", true);
                        editor.apply();

                        /**
                         * Update Member Info
                         * */
                        Logger.info(logTag, "update Member Info in silent");
                        AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback((BaseActivity) getActivity(), true));

                        String route = getCurrentRoute();
                        AppUtils.goToRoute(getActivity(), route);
                    }
                    else
                    {
                        hideProgress();
                        Logger.error(logTag, "Old Member login error:" + contentValues.getAsString("error") + contentValues.getAsString("status") + contentValues.getAsString("message"));
                        alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle(getString(R.string.error_error_title));
                        alertDialog.setMessage(String.format(getString(R.string.error_format_response_message), contentValues.getAsString("status"), contentValues.getAsString("message")));
                        alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
            else
            {
                Logger.debug(logTag, "verify return null");
            }
            rootView.findViewById(R.id.btn_sign_in).setClickable(true);
        }
    }

    /**
     * Its own logTag shadows the fragment's, so its success broadcast carries "MemberInfoCallback"
     * as the RequestID.
     */
    private class MemberInfoCallback extends BaseCallback
    {
        private final String logTag = MemberInfoCallback.class.getSimpleName();
        protected BaseActivity activity;

        public MemberInfoCallback(BaseActivity activity, boolean silent)
        {
            super(activity, silent);
            this.activity = activity;
        }

        @Override
        public void onError(String errorCode, String errorText)
        {
            Logger.error(logTag, "onFail() " + errorCode + errorText);
            hideProgress();
            broadcastDataUpdated();
            super.onError(errorCode, errorText);
        }

        @Override
        public void onSuccess2(String response)
        {
            Logger.info(logTag, getRequestCode() + " MemberInfo onSuccess() " + response);
            try
            {
                MemberInfoResponse data = new JsonParser().parse(response, MemberInfoResponse.class);
                if (data.getStatus().equals("200"))
                {
                    // Stores the first item on the activity, then reads it back to set the
                    // analytics user id and log the fields. An empty item list throws and lands in
                    // the catch below.
                    activity.setMemberInfo(data.getItems().get(0));
                    MemberInfo memberInfo = activity.getMemberInfo();
                    Analytics.setUserId(memberInfo.getMemberId(), activity);
                    Logger.debug(logTag, String.format("MemberInfo: %s, %s, %s, %s, %s", memberInfo.getMemberId(), memberInfo.getName(), memberInfo.getMoney(), memberInfo.getPhone(), memberInfo.getInviteCode()));

                    // Continues the chain: the profile fetch decides whether credit cards are
                    // loaded before verification finishes.
                    loadMemberProfile();

                    if (null != activity)
                    {
                        Intent intent = new Intent("action.data.updated");
                        intent.putExtra("RequestID", logTag);
                        // The request code is sent as both Message and RequestContentType, unlike
                        // the fixed 1104 used by broadcastDataUpdated.
                        intent.putExtra("Message", getRequestCode());
                        intent.putExtra("RequestContentType", getRequestCode());
                        activity.sendBroadcast(intent);
                    }
                    else
                    {
                        Logger.error(logTag, "Context is NULL, not to broadcast");
                    }
                }
                else
                {
                    Logger.debug(logTag, " Return error " + data.getStatus() + data
                            .getMessage());
                    // A non-numeric status makes Integer.valueOf throw NumberFormatException,
                    // which the catch below turns into onError.
                    if (4022 == Integer.valueOf(data.getStatus()))
                    {
                        AlleyApi.getInstance().logout(activity);
                        activity.setMemberInfo(null);
                    }
                    // silent comes from BaseCallback. Both login callbacks pass true, so the
                    // dialog appears only for non-silent callers.
                    if (!silent)
                    {
                        if (null != activity)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(activity.getString(R.string.error_error_title));
                            builder.setMessage("" + data.getStatus() + ", " + data.getMessage());
                            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener()
                            {
                                @Override public void onClick(DialogInterface dialog, int which)
                                {
                                    // Pressing OK opens LoginActivity so the user can sign in
                                    // again.
                                    Intent intent = new Intent(activity, LoginActivity.class);
                                    activity.startActivity(intent);
                                }
                            });
                            builder.show();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception here, including parse failures, runs the shared error path of
                // hiding progress, logging out and broadcasting.
                Logger.exception(logTag, Log.getStackTraceString(e));
                onError("", e.getMessage());
            }
        }
    }

    /**
     * The same phone goes to the request and to the callback, which saves it with savePayPassword
     * once the cards arrive.
     */
    public void loadCreditCards(String phone)
    {
        AlleyApi.getInstance().getCreditCards(phone, new CreditCardCallback(phone));
    }

    /**
     * Merges server card data with locally stored card numbers, records a pay-password state,
     * saves both, then finishes verification.
     */
    private class CreditCardCallback extends BaseCallback
    {
        String phone;

        CreditCardCallback(String phone)
        {
            super(VerifyPhoneFragment.this.activity);
            this.phone = phone;
        }

        @Override public void onError(String errorCode, String errorText)
        {
            hideProgress();
            broadcastDataUpdated();
            super.onError(errorCode, errorText);
        }

        @Override public void onSuccess2(String response)
        {
            JsonParser parser = new JsonParser();
            CreditCardResponse creditCardResponse = parser.parse(response, CreditCardResponse.class);
            ArrayList<CreditCard> ccards = creditCardResponse.getItems();

            //update credit card number
            if (PaymentManager.hasPayCryptoPassword())
            {
                // state is 1 when the stored cards load, 0 when loading fails, and 2 when any
                // server card is still missing a number after the merge. For example, if the
                // server returns two cards and only one matches a stored card with a number, the
                // result is 2.
                ArrayList<CreditCard> olds;
                int state = 1;
                try
                {
                    olds = PaymentManager.loadCreditCards();
                } catch (CardLoadException e)
                {
                    olds = new ArrayList<>();
                    e.printStackTrace();
                    state = 0;
                }

                // Cards are matched by card id. The first match copies its stored number onto the
                // server card, but only if that number is not empty.
                for (CreditCard ccard : ccards)
                {
                   for (CreditCard old : olds)
                   {
                       if (ccard.getCardId().equals(old.getCardId()))
                       {
                           if (!TextUtils.isEmpty(old.getCardNumber()))
                               ccard.setCardNumber(old.getCardNumber());
                           break;
                       }
                   }
                }

                // This check overrides both 0 and 1, so a failed local load combined with any
                // numberless card still ends as 2.
                for (CreditCard ccard : ccards)
                {
                    if (TextUtils.isEmpty(ccard.getCardNumber()))
                    {
                        state = 2;
                        break;
                    }
                }

                PaymentManager.setPayPasswordState(state);
            }

            // Runs whether or not a pay password exists. An ApiException is only printed, and
            // verification still completes below.
            try
            {
                PaymentManager.savePayPassword(phone);
                PaymentManager.persistCreditCards(ccards);
            } catch (ApiException e)
            {
                e.printStackTrace();
            }

            onVerifySuccess();
        }
    }

    /**
     * On SMS_RECEIVED, fills the code field from the first message whose extracted code has
     * exactly five characters, then stops scanning.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
            {
                SmsMessage[] msgs = getSmsMessages(intent);
                for (SmsMessage sms : msgs)
                {
                    String msg = sms.getDisplayMessageBody();
                    String vcode = extractVerifyCode(msg);

                    if (vcode.length() == 5)
                    {
                        EditText code = rootView.findViewById(R.id.verify_code);
                        code.setText(vcode);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Splits on the full-width colon or full-width comma and keeps the second piece only if it has
     * exactly five characters; otherwise it returns an empty string. For example,
     * "code：12345，valid" splits into ["code", "12345", "valid"] and returns "12345".
     */
    private String extractVerifyCode(String msg)
    {
        String vcode = "";
        String[] strs = msg.split("[：，]");
        if (strs.length > 1 && strs[1].length() == 5)
        {
            vcode = strs[1];
        }
        return vcode;
    }

    /**
     * Reads the "pdus" extra, casts each element to a byte array, copies them into a second array
     * and builds one SmsMessage per PDU with createFromPdu, keeping their order.
     */
    private SmsMessage[] getSmsMessages(Intent intent)
    {
        SmsMessage[] msgs = null;
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        byte[][] pduObjs = new byte[pdus.length][];
        for (int i = 0; i < pdus.length; i++)
        {
            pduObjs[i] = (byte[]) pdus[i];
        }
        byte[][] pdus2 = new byte[pduObjs.length][];
        for (int i = 0; i < pduObjs.length; i++)
            pdus2[i] = pduObjs[i];
        msgs = new SmsMessage[pdus2.length];
        for (int i = 0; i < msgs.length; i++)
            msgs[i] = SmsMessage.createFromPdu(pdus2[i]);

        return msgs;
    }

    /**
     * Resets the pay-password state to 0 before fetching, so it stays 0 unless the credit-card
     * callback sets another value.
     */
    public void loadMemberProfile()
    {
        PaymentManager.setPayPasswordState(0);
        AlleyApi.getInstance().fetchProfile(new ProfileCallback());
    }

    /**
     * Decides from the profile whether card data must be loaded. Every success branch ends in
     * onVerifySuccess, either directly or through CreditCardCallback.
     */
    private class ProfileCallback extends BaseCallback
    {
        ProfileCallback()
        {
            super(VerifyPhoneFragment.this.activity);
        }

        @Override public void onError(String errorCode, String errorText)
        {
            hideProgress();
            broadcastDataUpdated();
            super.onError(errorCode, errorText);
        }

        @Override public void onSuccess2(String response)
        {
            JsonParser parser = new JsonParser();
            BaseResponse data = parser.parse(response, BaseResponse.class);
            // A non-200 profile status still completes verification, without touching the payment
            // data.
            if (data.getStatus().equals("200"))
            {
                try
                {
                    JSONObject obj = new JSONObject(response);
                    JSONArray items = obj.getJSONArray("items");
                    JSONObject item = items.getJSONObject(0);
                    // Reads the phone from a field of the first item. An empty value clears the
                    // payment data, and a missing field or item throws JSONException, which also
                    // just completes verification.
                    String phone = item.getString("pcpvgv");
                    if (TextUtils.isEmpty(phone))
                    {
                        PaymentManager.clearPayData();
                        onVerifySuccess();
                    }
                    else loadCreditCards(phone);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    onVerifySuccess();
                }
            }
            else
            {
                onVerifySuccess();
            }
        }
    }

    /**
     * Shows the success toast and sends the login broadcast at once. Progress is hidden and
     * RESULT_OK is given to the host only after a 500 ms delay.
     */
    private void onVerifySuccess()
    {
        AppUtils.showToast(getActivity(), getString(R.string.message_login_successful));

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                hideProgress();
                // If the fragment has been detached during the delay, no result is set.
                if (null != host)
                {
                    host.setResult2(Activity.RESULT_OK, null);
                }
            }
        }, 500);

        Broadcasts.sendLoginRequest(activity);
    }

    @Override
    public void initViews()
    {
        super.initViews();
        addMenu();
        // Shows the phone number read from the arguments as the screen title.
        TextView account_phone_view = rootView.findViewById(R.id.title_verify_phone);
        account_phone_view.setText(account_phone);

        rootView.findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText et = rootView.findViewById(R.id.verify_code);
                // The code is trimmed, so input made only of spaces counts as empty.
                String code = et.getText().toString().trim();

                // Both the phone and the code must be non-empty; otherwise only a warning toast is
                // shown and no request is sent.
                if (account_phone.length() > 0 &&
                    code.length() > 0)
                {
                    if (isOldMemberMerge)
                    {
                        AlleyApi.getInstance().loginOldMember(account_phone, code, new OldMemberLoginCallback(activity));
                    }
                    else
                    {
                        AlleyApi.getInstance().loginWithCode(account_phone, code, new LoginCallback(activity));
                    }
                    // Disabled to block duplicate submissions. The login callbacks make it
                    // clickable again, except on the old-token redirect and on the error path.
                    rootView.findViewById(R.id.btn_sign_in).setClickable(false);

                    showLoading(getString(R.string.message_loading_data));
                    Analytics.trackEvent(getString(R.string.ga_category_register), getString(R.string.ga_action_confirm_verify));
                }
                else
                {
                    AppUtils.showToast(getActivity(), getString(R.string.warning_login_input_empty));

                }
            }
        });
    }

    /**
     * Reads the phone and the merge flag from the fragment arguments. Without arguments both keep
     * their defaults and an error is logged.
     */
    @Override
    public void readArguments()
    {
        Logger.debug(logTag, "updateUi()");

        super.readArguments();
        Bundle args = getArguments();

        if (args != null)
        {
            account_phone = args.getString("extra_account_phone");
            isOldMemberMerge = args.getBoolean("extra_old_member_merge", false);
            Logger.debug(logTag, "account:" + account_phone + ", isOldMemberMerge:" + isOldMemberMerge);
        }
        else
        {
            Logger.error(logTag, "No Extra from given Arguments");
        }
    }

    /**
     * Nothing to register here; onActivityCreated calls this first.
     */
    @Override
    public void initCallbacks()
    {
    }
}

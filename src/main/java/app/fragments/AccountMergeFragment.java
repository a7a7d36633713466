/*
 * Lets the user pick one of several email addresses passed in and merge it with a given phone
 * number through the API's mergeAccount call. readArguments fills the phone, the old token and the
 * email list from the fragment arguments. initViews then binds that list into a single-choice
 * ListView and wires a submit button that asks for confirmation. LoginCallback handles the server
 * reply: it stores the returned token, marks the user as logged in, requests member info and
 * reports RESULT_OK to the host. readArguments must run before initViews, because the adapter is
 * built over the list it fills.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.teltatro.alley.R;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.data.LoginReturnDataAdapter;

import api.AlleyApi;
import api.BaseCallback;
import api.MemberInfoCallback;
import util.AppUtils;
import util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 電話、eamil合併帳號
 */
public class AccountMergeFragment extends BaseFragment {
    private final String tag = AccountMergeFragment.class.getSimpleName();
    private View contentView;

    private ArrayAdapter<String> accountAdapter;
    private ListView accountListView;

    /**
     * Filled by readArguments. The adapter and the item click handler both read this same list, so
     * a row position always maps to the matching email.
     */
    private ArrayList<String> emails;
    /**
     * Stays null until a row is tapped. The submit handler refuses to continue while it is null.
     */
    private String selectedEmail;
    /**
     * Both values come from the fragment arguments and are passed to mergeAccount as they are.
     */
    private String phone, oldToken;

    /**
     * Set in onAttach and used as the adapter's context. It is also cast to BaseActivity for
     * LoginCallback, so the host must be a BaseActivity.
     */
    private Context hostContext;

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText lastEditText = (EditText) v;
            lastEditText.setHint("");
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(tag, "onActivityCreated");
        initCallbacks();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(tag, "onCreateView");

        contentView = inflater.inflate(R.layout.account_merge_fragment, null);

        readArguments();
        initViews();

        return contentView;
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Uri data, String ret) {

    }

    @Override
    public void initViews() {
        super.initViews();
        setupMenu();
        // Each string in emails is shown in the account_merge_item_email view of one
        // account_merge_item row.
        accountAdapter = new ArrayAdapter<String>(hostContext, R.layout.account_merge_item, R.id.account_merge_item_email, emails);
        accountListView = contentView.findViewById(R.id.account_merge_account_list);
        accountListView.setAdapter(accountAdapter);

        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only records the choice; nothing is sent until the submit button is pressed.
                selectedEmail = emails.get(position);
            }
        });

        View submitButton = contentView.findViewById(R.id.account_merge_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Guards against submitting before any row is chosen: it shows a warning toast and
                // stops.
                if(selectedEmail == null){
                    AppUtils.showToast(getActivity(), getString(R.string.warning_account_merge_empty));
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.message_prompt));
                // The confirmation text gets the chosen email inserted through String.format.
                builder.setMessage(String.format(getResources().getString(R.string.message_account_merge_confirm), selectedEmail));
                builder.setPositiveButton(getActivity().getResources().getString(R.string.text_confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        //發出合併帳戶動作
                        //発行合併帳号活動
                        showLoadingDialog(getString(R.string.message_loading_data));
                        // The loading dialog shown just before this is dismissed by LoginCallback
                        // on either success or error.
                        AlleyApi.getInstance().mergeAccount(phone, selectedEmail, oldToken, new LoginCallback((BaseActivity) hostContext));
                    }
                });

                // The cancel button has no action of its own; the dialog simply closes and no
                // request is sent.
                builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.show();
            }
        });

        // Single choice mode plus the gray selector keeps the tapped row highlighted, so the user
        // can see which email selectedEmail holds.
        accountListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        accountListView.setSelector(android.R.color.darker_gray);

    }

    //取得登入時平台回傳，由於帶email陣列，要拆成Array List
    //取得登陸時的話は、プラットホームから返して、emailのアレイが付いていて、Arrayリストに変換しなければならない
    @Override
    public void readArguments() {
        super.readArguments();
        Bundle bundle = getArguments();
        // The fields are only filled when a "phone" key is present; otherwise phone, oldToken and
        // emails keep their previous values.
        if(bundle != null && bundle.containsKey("phone")) {
            Logger.debug(tag, "phone" + bundle.getString("phone"));
            Logger.debug(tag, "email" + bundle.getString("email"));
            // Logs only whether an old token exists, not its value.
            Logger.debug(tag, "oldToken" + (bundle.getString("oldToken") != null));
            phone = bundle.getString("phone");
            oldToken = bundle.getString("oldToken");
            // Starts empty, so unparsable email JSON leads to an empty list instead of a failure.
            JSONArray e = new JSONArray();
            try {
                e = new JSONArray(bundle.getString("email"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            emails = new ArrayList();
            for(int i=0; i<e.length(); i++){
                try {
                    Object temp = e.get(i);
                    Logger.debug(tag, "email:" + temp);
                    if(temp instanceof String){
                        emails.add((String) e.get(i));
                    }
                } catch (JSONException | ClassCastException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Logger.debug(tag, "phone" + bundle.getString("phone"));
        }

    }

    @Override
    public void initCallbacks() {

    }

    public void setupMenu() {
        super.setNavBar(R.menu.menu_service);
    }


    /**
     * Handles the merge response. Its error path and both success exits take down the loading
     * dialog before returning.
     */
    private class LoginCallback extends BaseCallback{
        public LoginCallback(BaseActivity in) {
            super(in);
        }

        @Override
        public void onError(String code, String msg) {
            // Dismisses the dialog first, then lets the base class handle the error.
            dismissLoadingDialog();
            super.onError(code, msg);
        }

        @Override
        public void onSuccess2(String response) {
            dismissLoadingDialog();
            Logger.info(tag, getLogPrefix() + " onSuccess() ");
            JSONObject rootJson = null;
            try {
                rootJson = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An unparsable response only logs a message and returns; no toast or result is given.
            if(rootJson == null) {
                Logger.debug(tag, "login return null");
                return;
            }
            // These column keys tell LoginReturnDataAdapter which fields of the root JSON to copy
            // into the ContentValues it returns.
            String[] keys = new String[]{"status","message","items"};

            LoginReturnDataAdapter adapter = new LoginReturnDataAdapter(rootJson);
            adapter.setColumnKeys(keys);
            ContentValues val = adapter.getContentValues();

            // The numeric status 200 is the only value treated as a successful merge; anything
            // else goes to the warning branch.
            if(200 == val.getAsInteger("status")) {
                String token = val.getAsString("token");
                // The token is saved under "pref_token" and also set on the API singleton, so
                // later calls use it without reloading preferences.
                AppUtils.putString("pref_token", token, getActivity());
                AlleyApi.getInstance().setToken(token);

                SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                pref.putBoolean("pref_is_login", true);
                pref.apply();

                AppUtils.showToast(getActivity(), getString(R.string.message_login_successful));

                AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(getActivity()));

                AppUtils.showToast(getActivity(), getString(R.string.message_loading_data));

                // The host is told the operation finished with RESULT_OK. This is skipped when the
                // hosting context does not implement HostCallback.
                if(host != null) host.setResult2(Activity.RESULT_OK, null);
            }
            else {
                Logger.warn(tag, "login error:" + val.getAsString("error"));
                // The toast joins status and message with no separator, so status "401" and
                // message "Bad" show as "401Bad".
                AppUtils.showToast(getActivity(), val.getAsString("status") + val.getAsString("message"));
            }

            // Logs only whether a token is now stored, never the token itself.
            Logger.debug(tag, "login token newly cached:" + (AppUtils.getString("pref_token", getActivity()) != null));
            dismissLoadingDialog();
        }
    }
}

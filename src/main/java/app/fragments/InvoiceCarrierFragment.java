/*
 * Lets the member enter an invoice carrier code and saves it through the API. readArguments shows
 * the member's current carrier, or a placeholder, and shows or hides the change section to match.
 * The send button calls submitCarrierCode, which checks the code's shape locally and uploads it.
 * On a 200 status the code closes the host Activity with RESULT_OK; on any other status it shows
 * an error dialog.
 */
package app.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import api.AlleyApi;

import app.callback.ResponseHandler;
import app.dialog.LoginErrorDialogBuilder;

import com.teltatro.alley.R;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.MemberInfo;

import util.AppUtils;

import json.JsonParser;

public class InvoiceCarrierFragment extends BaseFragment {
    private TextView carrierHintView;
    private View changeCarrierView;
    private EditText carrierInput;
    private TextView sendButton;

    private void submitCarrierCode(View view) {
        String carrierCode = carrierInput.getText().toString();

        // The code is accepted only if it starts with "/" and has exactly eight characters. For
        // example "/ab12cd3" passes and is sent as "/AB12CD3", while "AB12CD34" fails.
        if ((!carrierCode.startsWith("/")) || (carrierCode.length() != 8)) {
            AppUtils.showToast(activity, getString(R.string.error_data_invoice_carrier));
            return;
        }

        // Progress is shown before the call and hidden in both callbacks, so every reply path
        // clears it.
        activity.showProgress();
        AlleyApi.getInstance().setInvoiceCarrier(carrierCode.toUpperCase(), new ResponseHandler() {
            @Override
            public void onError(String title, String content) {
                // The parent handler runs first, and then the progress indicator is hidden.
                super.onError(title, content);
                activity.hideProgress();

            }

            @Override
            public void onSuccess2(String response) {
                JsonParser parser = new JsonParser();
                BaseResponse baseResponse = parser.parse(response, BaseResponse.class);
                // A 200 status ends the screen with RESULT_OK and no data, so the caller learns
                // only that the save succeeded.
                if (baseResponse.getStatus().equals("200")) {
                    activity.setResult(Activity.RESULT_OK, null);
                    activity.finish();
                } else {
                    LoginErrorDialogBuilder errorBuilder = new LoginErrorDialogBuilder(activity, baseResponse);
                    errorBuilder.setTitle(getString(R.string.error_error_title));
                    errorBuilder.setMessage(baseResponse.getMessage());
                    errorBuilder.setPositiveButton(getString(android.R.string.ok), null);
                    errorBuilder.show();
                }
                // Runs after both branches, so progress is cleared whether the Activity finished
                // or a dialog was shown.
                activity.hideProgress();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.invoice_carrier_fragment, container, false);
        // initViews must run before readArguments, because readArguments writes into the views
        // that initViews assigns.
        initViews();
        readArguments();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews() {
        carrierHintView = rootView.findViewById(R.id.invoice_hint);
        changeCarrierView = rootView.findViewById(R.id.change_invoice_view);
        carrierInput = rootView.findViewById(R.id.invoice_edit_text);
        sendButton = rootView.findViewById(R.id.send_button);
        sendButton.setOnClickListener((view) -> submitCarrierCode(view));
    }

    @Override
    public void readArguments() {
        MemberInfo memberInfo = activity.getMemberInfo();
        // An empty carrier string counts as no carrier; the carrier text is read without a null
        // check.
        boolean hasCarrier = (memberInfo.getInvoiceCarrier().length() > 0);

        // With a carrier saved, its code is shown on one background color and the change section
        // is visible. Without one, a placeholder text is shown on another color and the change
        // section is removed from the layout.
        if (hasCarrier) {
            carrierHintView.setText(memberInfo.getInvoiceCarrier());
            carrierHintView.setBackgroundColor(Color.parseColor("#F3F3F3"));
            changeCarrierView.setVisibility(View.VISIBLE);
        } else {
            carrierHintView.setText("您尚未設定載具");
            carrierHintView.setBackgroundColor(Color.parseColor("#FFF9F0"));
            changeCarrierView.setVisibility(View.GONE);
        }
    }

}

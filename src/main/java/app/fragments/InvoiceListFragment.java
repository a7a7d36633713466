/*
 * Fetches the invoice list and shows it as an expandable list grouped by InvoiceMonth, or a prompt
 * panel with a shopping button when there is nothing to show. onAttach keeps the host as context
 * and onCreateView inflates the root. onActivityCreated then wires the views before readArguments
 * starts the request, so the list view exists by the time InvoiceListCallback delivers. The
 * callback parses the raw JSON, switches between the prompt and the list, and reports a non-200
 * status through a login-error dialog.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.InvoiceListResponse;
import com.teltatro.alley.data.InvoiceMonth;

import adapter.InvoiceListAdapter;
import api.AlleyApi;
import api.BaseCallback;
import app.dialog.LoginErrorDialogBuilder;
import json.JsonParser;
import util.Logger;

import java.util.ArrayList;

public class InvoiceListFragment extends BaseFragment {

    private ExpandableListView invoiceListView;
    private Button goShoppingButton;
    private final String tag = InvoiceListFragment.class.getSimpleName();
    private Context context;

    /**
     * Prompt and list are toggled as a pair so that only one of the two occupies the screen.
     */
    private void showPrompt() {
        rootView.findViewById(R.id.prompt_panel).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.invoice_list_view).setVisibility(View.GONE);
    }

    private void showInvoiceList() {
        // Clears the root background once real invoices are shown; showPrompt leaves it in place.
        rootView.setBackgroundResource(0);
        rootView.findViewById(R.id.prompt_panel).setVisibility(View.GONE);
        rootView.findViewById(R.id.invoice_list_view).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initViews must bind invoiceListView before readArguments fires the
        // request whose callback fills it.
        initCallbacks();
        initViews();
        readArguments();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for intents and the adapter; readArguments casts it to BaseActivity, so the host
        // activity must be one.
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.invoice_list_fragment, container, false);

        return rootView;
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Uri imageUri,
                                  String picturePath) {

    }

    @Override
    public void initViews() {
        super.initViews();
        invoiceListView = rootView.findViewById(R.id.invoice_list_view);

        // Null removes the default expand/collapse arrow from each month group.
        invoiceListView.setGroupIndicator(null);

        goShoppingButton = rootView.findViewById(R.id.go_shopping_button);
        goShoppingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NewMainActivity.class);
                intent.putExtra("extra_function_id", 40);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void readArguments() {
        super.readArguments();

        Logger.log(tag, "loadOrderList()");
        // Cleared by hideLoading in onError, or in onSuccess2 once the view is ready.
        showLoading(getString(R.string.message_loading_data));
        AlleyApi.getInstance().getInvoiceList(new InvoiceListCallback((BaseActivity) context));
    }

    @Override
    public void initCallbacks() {
    }

    private class InvoiceListCallback extends BaseCallback {

        public InvoiceListCallback(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onError(String code, String message) {
            hideLoading();
            super.onError(code, message);
        }

        @Override
        public void onSuccess2(String raw) {

            // Responses that arrive when isViewReady() is false are ignored, so nothing below
            // touches the layout then.
            if (isViewReady()) {
                hideLoading();
                InvoiceListResponse invoiceListResponse = new JsonParser().parse
                        (raw, InvoiceListResponse.class);

                // A non-200 status and a missing item list both end here: the prompt is shown, and
                // the server status and message are formatted into the error dialog.
                if (!invoiceListResponse.getStatus().equals("200") || invoiceListResponse
                        .getItems() == null) {
                    showPrompt();
                    LoginErrorDialogBuilder dialogBuilder = new LoginErrorDialogBuilder(getActivity(),
                            invoiceListResponse);
                    dialogBuilder.setTitle(getString(R.string.error_error_title));
                    dialogBuilder.setMessage(String.format(getString(R.string
                                    .error_format_response_message), invoiceListResponse.getStatus(),
                            invoiceListResponse.getMessage()));
                    dialogBuilder.setPositiveButton(getString(android.R.string.ok), null);
                    dialogBuilder.show();
                    return;
                }

                ArrayList<InvoiceMonth> invoiceMonths = invoiceListResponse.getItems();

                // An empty list still reaches the adapter below, so the list is reset but only the
                // prompt is visible.
                if (invoiceMonths == null || invoiceMonths.size() == 0) {
                    showPrompt();
                }
                else {
                    showInvoiceList();
                }

                InvoiceListAdapter invoiceListAdapter = new InvoiceListAdapter(context,
                        invoiceMonths);
                invoiceListView.setAdapter(invoiceListAdapter);
                int size = invoiceMonths.size();

                // Expands every month group, e.g. three months give expandGroup(0), (1) and (2),
                // so all invoices show without tapping.
                for (int position = 0; position < size; position++) {
                    invoiceListView.expandGroup(position);
                }

                // Posted rather than called directly, so the scroll to the first row runs after
                // the queued expand work has been handled.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        invoiceListView.setSelection(0);
                    }
                });
            }
        }
    }
}

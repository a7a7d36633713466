/*
 * Shows one invoice passed in the launching intent under the "current_invoice" extra. onCreate
 * first runs loadInvoiceData, which computes the unit price and builds a lookup from style value
 * to display name, then bindInvoiceViews, which reads those fields, so the two must run in that
 * order. The toolbar menu comes from menu_service, and the home item calls onBackPressed.
 */
package com.teltatro.alley;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.teltatro.alley.data.Invoice;

import java.util.HashMap;

import app.checkout.NumberUtils;

public class InvoiceDetailActivity extends BaseActivity {
    private final String TAG = InvoiceDetailActivity.class.getSimpleName();

    private Context context;
    private Invoice invoice;
    private String unitPriceText;
    HashMap<String,String> invoiceStyleNames;

    public void loadInvoiceData(){
        invoice = (Invoice) getIntent().getExtras().getSerializable("current_invoice");

        // The cast to double keeps the fraction before rounding to the nearest whole number: 100 /
        // 3 gives 33 and 50 / 4 gives 13. A quantity of 0 gives an infinite or NaN quotient, which
        // Math.round turns into Long.MAX_VALUE or 0.
        long unitPrice = Math.round((double) NumberUtils.parseInt(invoice.getPayPrice())/  NumberUtils.parseInt(invoice.getQuantity()));
        unitPriceText = String.valueOf(unitPrice);

        // Maps each invoice style value to its display name
        String[] invoiceStyleValues = getResources().getStringArray(R.array.array_invoice_type_value);
        String[] invoiceStyleName =  getResources().getStringArray(R.array.array_invoice_detail_type);
        invoiceStyleNames=new HashMap<>();
        // Pairs the arrays by index, so both must list styles in the same order, and the values
        // array must be at least as long as the names array that bounds the loop; a repeated value
        // keeps the later name.
        for(int i=0;i<invoiceStyleName.length;i++){
            invoiceStyleNames.put(invoiceStyleValues[i],invoiceStyleName[i]);
        }
    }


    public void bindInvoiceViews(){
        ((TextView)findViewById(R.id.invoice_detail_invoice_no_text)).setText(invoice.getInvoiceNo());
        ((TextView)findViewById(R.id.invoice_detail_create_time_text)).setText(invoice.getCreateTime());
        String invoiceStyleValue = invoice.getInvoiceStyle();
        ((TextView)findViewById(R.id.invoice_detail_invoice_style_text)).setText(invoiceStyleNames.get(invoiceStyleValue));
        ((TextView)findViewById(R.id.invoice_detail_store_name)).setText(invoice.getStoreName());
        ((TextView)findViewById(R.id.invoice_detail_product_name)).setText(invoice.getProductName());
        ((TextView)findViewById(R.id.invoice_detail_unit_price)).setText("$"+unitPriceText);
        ((TextView)findViewById(R.id.invoice_detail_quantity)).setText("X"+invoice.getQuantity());
        ((TextView)findViewById(R.id.invoice_detail_pay_price_text)).setText("$"+invoice.getPayPrice());
        ((TextView)findViewById(R.id.invoice_checkout_price)).setText(invoice.getPayPrice());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invoice_list_detail_activity);
        context = this;
        loadInvoiceData();
        bindInvoiceViews();
        setToolbarTitle(R.string.function_invoice_detail);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_service, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // The super call still runs after onBackPressed, and its result is returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }

}

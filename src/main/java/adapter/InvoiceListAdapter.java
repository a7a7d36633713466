/*
 * Feeds an ExpandableListView from a list of InvoiceMonth, with each month's getValue() list
 * giving the rows under its header. The adapter keeps the caller's list object, so group and child
 * counts follow whatever that list holds when the widget next asks. Header and row views are
 * inflated once and then reused through convertView, with their text and click target set again on
 * every bind. Group and child ids are plain positions.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.teltatro.alley.InvoiceDetailActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Invoice;
import com.teltatro.alley.data.InvoiceMonth;

import java.util.List;

/**
 * Invoices grouped by month: one header per month, one row per invoice. A tapped invoice opens
 * InvoiceDetailActivity with it under "current_invoice".
 */
public class InvoiceListAdapter extends BaseExpandableListAdapter {

    /**
     * Used three ways: to inflate the row layouts, to read the money format string and to start
     * the detail screen.
     */
    private Context context;
    private List<InvoiceMonth> months;

    public InvoiceListAdapter(Context context, List<InvoiceMonth> months) {
        this.context = context;
        this.months = months;
    }

    @Override
    public int getGroupCount() {
        return months.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A month whose value is null counts as zero invoices, so it shows as a header with
        // nothing under it.
        List<Invoice> invoices = months.get(groupPosition).getValue();
        return invoices == null ? 0 : invoices.size();
    }

    @Override
    public InvoiceMonth getGroup(int groupPosition) {
        return months.get(groupPosition);
    }

    @Override
    public Invoice getChild(int groupPosition, int childPosition) {
        return months.get(groupPosition).getValue().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids; hasStableIds returns false, so the widget does not use them to
        // follow items across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled header already has the layout, so only its month text is set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.invoice_list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.month_text)).setText(getGroup(groupPosition).getMonth());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.invoice_list_item, parent, false);
        }
        // Final so the click listener can capture it; the money text below fills text_money_text
        // with getPayPrice.
        final Invoice invoice = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.store_name)).setText(invoice.getStoreName());
        ((TextView) convertView.findViewById(R.id.product_name)).setText(invoice.getProductName());
        ((TextView) convertView.findViewById(R.id.date)).setText(invoice.getCreateTime());
        ((TextView) convertView.findViewById(R.id.money)).setText(
                String.format(context.getString(R.string.text_money_text), invoice.getPayPrice()));
        // Replaced on every bind, so a reused row always opens the invoice it shows now, never the
        // one it showed before.
        convertView.setOnClickListener(v -> {
            Intent intent = new Intent(context, InvoiceDetailActivity.class);
            // The whole invoice travels in the intent, which needs Invoice to be a type putExtra
            // accepts, such as Serializable or Parcelable.
            intent.putExtra("current_invoice", invoice);
            context.startActivity(intent);
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list deliver taps on invoice rows.
        return true;
    }
}

/*
 * Shows one money record in a RecyclerView as a list of spending rows followed by a single income
 * row. setMoneyRecord stores the record and asks for a full rebind. getItemCount derives the row
 * count from the record's detail list, and onBindViewHolder picks the income or spending branch by
 * comparing the position with the last index. A record must be set before the list first asks for
 * its count or binds, since both read it directly. Each holder keeps the layout's original money
 * colors so a reused row can switch between green and the default.
 */
package adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.R;
import com.teltatro.alley.data.MoneyRecord;
import com.teltatro.alley.data.MoneyRecordDetail;

import util.Logger;

public class MoneyRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate rows and to read colors and format strings from resources.
     */
    private Context context;
    public final String tag = MoneyRecordAdapter.class.getSimpleName();
    /**
     * Set only through setMoneyRecord; every count and bind reads from it.
     */
    private MoneyRecord moneyRecord;

    public MoneyRecordAdapter(Context context) {
        this.context = context;
    }

    /**
     * moneyRecord may not be null here. A null detail list, a record with no spending, logs size 0.
     */
    public void setMoneyRecord(MoneyRecord moneyRecord) {
        this.moneyRecord = moneyRecord;
        // This count is already the new one, because getItemCount reads the field assigned just
        // above.
        Logger.debug(tag, "getItemCount=" + String.valueOf(getItemCount()));
        Logger.debug(tag, "size=" + String.valueOf(this.moneyRecord.getMoneyRecord() == null ? 0 : this.moneyRecord.getMoneyRecord().size()));
        notifyDataSetChanged();
    }

    // One row per spending record plus a final row for the income
    @Override
    public int getItemCount() {
        // With no details the list still shows the income row. A null or empty list gives 1, and
        // three details give 4: positions 0 to 2 are spending and position 3 is income.
        if (moneyRecord.getMoneyRecord() == null || moneyRecord.getMoneyRecord().size() == 0) {
            return 1;
        }
        return 1 + moneyRecord.getMoneyRecord().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String useMoney;
        String createTime;
        String storeName;
        String productName;
        MoneyRecordViewHolder moneyRecordViewHolder = (MoneyRecordViewHolder) holder;
        Logger.debug(tag, "onBindViewHolder position:" + String.valueOf(position));
        // The income row is always the last position, so spending rows need no offset and position
        // n maps straight to detail n.
        if (position == getItemCount() - 1) {
            moneyRecordViewHolder.quantityPanel.setVisibility(View.GONE);
            // Holders are reused across both row kinds, so the panel visibility and money color
            // set here are undone in the other branch.
            moneyRecordViewHolder.money.setTextColor(context.getResources().getColor(R.color.alley_green));
            useMoney = moneyRecord.getMoney();
            createTime = String.format(context.getString(R.string.money_detail_string_income), moneyRecord.getCreateTime());
            storeName = moneyRecord.getFirstDescription();
            productName = moneyRecord.getLatterDescription();
        } else {
            MoneyRecordDetail moneyRecordDetail = moneyRecord.getMoneyRecord().get(position);
            moneyRecordViewHolder.quantityPanel.setVisibility(View.VISIBLE);
            // Restores the colors captured when the holder was built, which undoes the green set
            // for an income row.
            moneyRecordViewHolder.money.setTextColor(moneyRecordViewHolder.defaultMoneyColors);
            moneyRecordViewHolder.quantity.setText(
                    String.format(context.getString(R.string.money_detail_quantity),
                            moneyRecordDetail.getQuantity()));
            useMoney = moneyRecordDetail.getUseMoney();
            createTime = String.format(context.getString(R.string.money_detail_string_spend), moneyRecordDetail.getCreatetime());
            storeName = moneyRecordDetail.getStoreName();
            productName = moneyRecordDetail.getProductName();
        }

        moneyRecordViewHolder.money.setText(useMoney);
        moneyRecordViewHolder.date.setText(createTime);
        moneyRecordViewHolder.storeName.setText(storeName);
        moneyRecordViewHolder.productName.setText(productName);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        Logger.debug(tag, "onCreateViewHolder");
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.money_record_detail_list_item, parent, false);
        RecyclerView.ViewHolder holder = new MoneyRecordViewHolder(view);
        return holder;
    }

    class MoneyRecordViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView money;
        TextView quantity;
        TextView storeName;
        TextView productName;
        LinearLayout quantityPanel;
        ColorStateList defaultMoneyColors;

        public MoneyRecordViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            money = itemView.findViewById(R.id.money);
            // Read right after lookup and before any bind changes the color, so it holds the
            // layout's own text colors.
            defaultMoneyColors = money.getTextColors();
            quantity = itemView.findViewById(R.id.quantity);
            storeName = itemView.findViewById(R.id.store_name);
            productName = itemView.findViewById(R.id.product_name);
            quantityPanel = itemView.findViewById(R.id.quantity_panel);
        }
    }
}

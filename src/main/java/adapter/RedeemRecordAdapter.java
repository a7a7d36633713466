/*
 * Lists redeem records in a RecyclerView, showing each record's time and either its store name or
 * a transfer label. setRecords replaces the list and refreshes it, and until then getItemCount
 * reports no rows, so onBindViewHolder is not called while records is still null.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.R;
import com.teltatro.alley.data.RedeemRecord;

import util.Logger;

import java.util.ArrayList;

public class RedeemRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    public final String tag = RedeemRecordAdapter.class.getSimpleName();
    private ArrayList<RedeemRecord> records;

    public RedeemRecordAdapter(Context context) {
        this.context = context;
    }

    public void setRecords(ArrayList<RedeemRecord> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null or empty list both give 0 rows.
        return (records == null || records.size() == 0) ? 0 : records.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RedeemRecord record = records.get(position);

        // This cast holds because onCreateViewHolder only ever creates RedeemRecordViewHolder.
        RedeemRecordViewHolder redeemRecordViewHolder = (RedeemRecordViewHolder) holder;
        redeemRecordViewHolder.redeemTime.setText(record.getRedeemTime());
        // Status "21" or "22" marks a transfer: the row shows the transfer label in orange instead
        // of the store name. Every other status shows the store name in grey. Both branches set
        // the colour because holders are recycled and must not keep the previous row's colour.
        if ("21".equals(record.getStatus()) || "22".equals(record.getStatus())) {
            redeemRecordViewHolder.storeName.setText(context.getString(R.string.text_redeem_record_transfer));
            redeemRecordViewHolder.storeName.setTextColor(Color.parseColor("#F7730E"));
        } else {
            redeemRecordViewHolder.storeName.setText(record.getStoreName());
            redeemRecordViewHolder.storeName.setTextColor(Color.parseColor("#4A4A4A"));
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.log(tag, "onCreateViewHolder");
        View view = LayoutInflater.from(context).inflate(R.layout.redeem_record_list_item, parent, false);
        return new RedeemRecordViewHolder(view);
    }

    class RedeemRecordViewHolder extends RecyclerView.ViewHolder {

        TextView redeemTime;
        TextView quantity;
        TextView storeName;

        public RedeemRecordViewHolder(View itemView) {
            super(itemView);

            redeemTime = itemView.findViewById(R.id.redeem_time);
            quantity = itemView.findViewById(R.id.quantity);
            storeName = itemView.findViewById(R.id.store_name);


        }
    }
}

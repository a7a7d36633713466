/*
 * Lists transfer records in a RecyclerView, one row per record, filling five text fields per row.
 * setRecords swaps in the caller's list and asks for a full rebind. getItemCount and
 * onBindViewHolder then read that same list, which stays null until the first setRecords call.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.R;
import com.teltatro.alley.data.TransferRecord;

import util.Logger;

import java.util.ArrayList;

public class TransferRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    public final String tag = TransferRecordAdapter.class.getSimpleName();
    /**
     * Held as given, not copied, so changes its owner makes to the list show up on the next bind.
     */
    private ArrayList<TransferRecord> records;

    public TransferRecordAdapter(Context context) {
        this.context = context;
    }

    public void setRecords(ArrayList<TransferRecord> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setRecords is called.
        if(records == null || records.size() == 0) {
            return 0;
        }
        return records.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TransferRecord record = records.get(position);
        TransferRecordViewHolder transferRecordViewHolder =   (TransferRecordViewHolder) holder;
        // A null entry in the list returns before any field of the row is set.
        if(record == null)
            return;
        transferRecordViewHolder.targetPhone.setText(record.getTargetPhone());
        transferRecordViewHolder.transferTime.setText(record.getCreateTime());
        transferRecordViewHolder.productName.setText(record.getProductName());
        transferRecordViewHolder.storeName.setText(record.getStoreName());
        transferRecordViewHolder.quantity.setText(record.getCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        Logger.debug(tag,"onCreateViewHolder");
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against the parent for layout params but not attached (false), because
        // RecyclerView attaches item views itself.
        View view = inflater.inflate(R.layout.transfer_record_item, parent,false);
        RecyclerView.ViewHolder holder = new TransferRecordViewHolder(view);
        return holder;
    }

    class TransferRecordViewHolder extends RecyclerView.ViewHolder {
        TextView targetPhone;
        TextView transferTime;
        TextView productName;
        TextView storeName;
        TextView quantity;

        public TransferRecordViewHolder(View itemView) {
            super(itemView);
            targetPhone = itemView.findViewById(R.id.target_phone);
            transferTime = itemView.findViewById(R.id.transfer_time);
            productName = itemView.findViewById(R.id.product_name);
            storeName = itemView.findViewById(R.id.store_name);
            quantity = itemView.findViewById(R.id.quantity);

        }
    }
}

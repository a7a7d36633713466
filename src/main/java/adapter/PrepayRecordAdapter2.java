/*
 * Shows prepay money records in a RecyclerView, one row per record with its creation time, reason
 * and a signed amount. setRecords swaps in a new list and redraws. Each row reads its record by
 * adapter position when bound. A status of 1 is shown as money added and any other status as money
 * deducted.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.PrepayRecord;

import java.util.ArrayList;

public class PrepayRecordAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final String tag = ExpireMoneyAdapter.class.getSimpleName();
    private BaseActivity activity;

    private ArrayList<PrepayRecord> records;

    /**
     * The activity must actually be a BaseActivity, or the cast throws ClassCastException. The
     * list starts empty, so the view shows zero rows until setRecords is called.
     */
    public PrepayRecordAdapter2(FragmentActivity activity) {
        this.activity = (BaseActivity) activity;
        records = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PrepayRecordViewHolder) holder).bindRecord();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.prepay_record_list_record_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new PrepayRecordViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Keeps the caller's list reference. Passing null would make getItemCount throw on the next
     * layout.
     */
    public void setRecords(ArrayList<PrepayRecord> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    private class PrepayRecordViewHolder extends RecyclerView.ViewHolder {

        private PrepayRecord record;
        private TextView createTimeText;
        private TextView moneyTypeText;
        private TextView calculateMoneyText;

        PrepayRecordViewHolder(View itemView) {
            super(itemView);

            createTimeText = itemView.findViewById(R.id.create_time);
            moneyTypeText = itemView.findViewById(R.id.money_type);
            calculateMoneyText = itemView.findViewById(R.id.calculate_money);
        }

        private void bindRecord() {
            record = records.get(getAdapterPosition());
            createTimeText.setText(record.getCreateTime());
            moneyTypeText.setText(record.getReason());
            // Status 1 adds a plus sign and everything else a minus. For example, a modify value
            // of 100 gives "+ $100" with status 1 and "- $100" with status 2.
            String calculateMoney = (record.getStatus() == 1) ? "+ $" + record.getModify() : "- $" + record.getModify();
            calculateMoneyText.setText(calculateMoney);
        }
    }

}

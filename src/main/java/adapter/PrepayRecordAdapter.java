/*
 * Lists prepay records grouped by store, one row per group, showing the store name and prepaid
 * balance. Each row also holds two nested lists: expiring amounts through ExpireMoneyAdapter,
 * shown only when non-empty, and a collapsible list of records through PrepayRecordAdapter2. Each
 * holder builds its two child adapters once in its constructor, and every bind pushes the current
 * group's lists into them. The expanded flag lives on the holder and is reset to collapsed on
 * every bind.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.PrepayRecordList;

import java.util.ArrayList;

public class PrepayRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final String TAG = PrepayRecordAdapter.class.getSimpleName();
    private BaseActivity activity;

    public PrepayRecordAdapter(androidx.fragment.app.FragmentActivity activity) {
        // The activity must be a BaseActivity, or this cast throws; it is also handed on to both
        // child adapters.
        this.activity = (BaseActivity) activity;
    }

    /**
     * Starts empty; setRecords replaces this reference with the caller's list without copying it.
     */
    private ArrayList<PrepayRecordList> records = new ArrayList<>();

    public void setRecords(ArrayList<PrepayRecordList> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.prepay_record_list_store_item, parent, false);
        return new RecordGroupHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RecordGroupHolder) holder).bind();
    }

    private class RecordGroupHolder extends RecyclerView.ViewHolder {

        private TextView
                storeNameText,
                prepayMoneyText,
                dropdownTitle;

        private View
                expireLayout,
                dropdownLayout;

        private ExpireMoneyAdapter expireAdapter;
        private PrepayRecordAdapter2 recordAdapter;

        private RecyclerView
                expireRecycler,
                recordRecycler;

        private ImageView dropdownIcon;

        private boolean expanded;

        private PrepayRecordList record;

        RecordGroupHolder(View itemView) {
            super(itemView);
            storeNameText = itemView.findViewById(R.id.store_name);
            prepayMoneyText = itemView.findViewById(R.id.prepay_money);
            expireLayout = itemView.findViewById(R.id.expire_layout);
            dropdownLayout = itemView.findViewById(R.id.dropdown_layout);
            dropdownIcon = itemView.findViewById(R.id.dropdown_icon);
            dropdownTitle = itemView.findViewById(R.id.dropdown_title);
            // Child adapters and layout managers are created per holder and reused across rebinds,
            // so bind only has to feed in new data.
            expireAdapter = new ExpireMoneyAdapter(PrepayRecordAdapter.this.activity);
            recordAdapter = new PrepayRecordAdapter2(PrepayRecordAdapter.this.activity);
            expireRecycler = itemView.findViewById(R.id.expire_recycler_view);
            expireRecycler.setLayoutManager(new LinearLayoutManager(PrepayRecordAdapter.this.activity));
            expireRecycler.setAdapter(expireAdapter);
            recordRecycler = itemView.findViewById(R.id.record_recycler_view);
            recordRecycler.setLayoutManager(new LinearLayoutManager(PrepayRecordAdapter.this.activity));
            recordRecycler.setAdapter(recordAdapter);
        }

        private void bind() {
            // The group is taken at the holder's current adapter position.
            record = records.get(getAdapterPosition());
            storeNameText.setText(record.getStoreName());
            prepayMoneyText.setText(String.valueOf(record.getMemberPrepayMoney()));
            expireAdapter.setExpireList(record.getExpireMoney());
            // getExpireMoney must return a non-null list; the block is hidden when the list has no
            // entries.
            expireLayout.setVisibility(record.getExpireMoney().size() > 0 ? View.VISIBLE : View.GONE);
            // Collapses on every bind, so a row scrolled away and back returns closed even if it
            // had been expanded.
            expanded = false;
            dropdownLayout.setOnClickListener(v -> onDropdownClick(v));
            updateDropdown();
            recordAdapter.setRecords(record.getRecords());
        }

        private void onDropdownClick(View v) {
            // The current title text decides which event is logged before the flag flips, so a tap
            // on an expanded row logs the collapse event.
            EventTracker.logSelectContentType(dropdownTitle.getText().equals("收起明細")
                    ? "記錄頁儲值頁籤_點擊收起明細" : "記錄頁儲值頁籤_點擊展開明細");
            expanded = !expanded;
            updateDropdown();
        }

        /**
         * Keeps the title text, the record list visibility and the icon rotation in step; the icon
         * turns 180° when expanded.
         */
        private void updateDropdown() {
            if (expanded) {
                dropdownTitle.setText("收起明細");
                recordRecycler.setVisibility(View.VISIBLE);
                dropdownIcon.setRotation(180);
            } else {
                dropdownTitle.setText("展開明細");
                recordRecycler.setVisibility(View.GONE);
                dropdownIcon.setRotation(0);
            }
        }
    }
}

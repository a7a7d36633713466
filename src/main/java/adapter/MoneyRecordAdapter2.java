/*
 * Shows the member's money records beneath a summary panel: position 0 is the panel, and positions
 * 1 to n map to records 0 to n-1. The panel shows the member's money from the activity's
 * MemberInfo and how many records are neither used nor expired. Each record row shows its amount,
 * expiry, a reason-specific icon and progress color, the unspent amount as a progress bar, where
 * it was first spent, and a used or expired stamp; a tap opens MoneyRecordDetailActivity. Records
 * arrive through addRecords, and nothing, not even the panel, appears until that list holds at
 * least one record.
 */
package adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;
import app.checkout.NumberUtils;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.MoneyRecordDetailActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.MoneyRecord;
import com.teltatro.alley.data.MoneyRecordDetail;
import util.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class MoneyRecordAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final String TAG = MoneyRecordAdapter2.class.getSimpleName();

    /**
     * getItemViewType returns these values, and onCreateViewHolder uses them to choose between the
     * panel layout and the record layout.
     */
    public static int TYPE_PANEL = 0, TYPE_RECORD = 1;

    private BaseActivity activity;
    private ArrayList<MoneyRecord> records;

    public MoneyRecordAdapter2(FragmentActivity argActivity) {
        // The argument must be a BaseActivity at runtime; any other FragmentActivity makes this
        // cast throw ClassCastException.
        activity = (BaseActivity) argActivity;
    }

    class MoneyPanelViewHolder extends RecyclerView.ViewHolder {

        public TextView moneyText;
        public TextView canUseText;

        public MoneyPanelViewHolder(View itemView) {
            super(itemView);

            moneyText = itemView.findViewById(R.id.money);
            canUseText = itemView.findViewById(R.id.can_use);
        }
    }

    class MoneyRecordViewHolder extends RecyclerView.ViewHolder {
        ImageView moneyBackgroundImage;
        TextView moneyText, expiredTimeText, consumeText;
        ImageView stampImage, checkDetailImage;
        ProgressBar progressBar;
        TextView remainMoneyText;
        LinearLayout transparentLayout, moneyListItem;

        public MoneyRecordViewHolder(View itemView) {
            super(itemView);

            stampImage = itemView.findViewById(R.id.stamp);
            moneyBackgroundImage = itemView.findViewById(R.id.money_text_background);
            moneyText = itemView.findViewById(R.id.money);
            expiredTimeText = itemView.findViewById(R.id.expired_Time);
            consumeText = itemView.findViewById(R.id.consume);
            progressBar = itemView.findViewById(R.id.progress_bar);
            remainMoneyText = itemView.findViewById(R.id.remain_money);
            checkDetailImage = itemView.findViewById(R.id.check_detail);
            transparentLayout = itemView.findViewById(R.id.transparent_layout);
            moneyListItem = itemView.findViewById(R.id.money_list_item);
        }
    }


    /**
     * Counts records that are not expired and whose used flag is not "1", walking the whole list
     * on each panel bind. It is only called from onBindViewHolder, which runs only when
     * getItemCount is positive, so records is non-null there.
     */
    public int getAvailableCount() {

        int count = 0;

        for (MoneyRecord record : records) {
            if (!record.isExpired() && !record.getUsed().equals("1"))
                count += 1;
        }

        return count;
    }

    /**
     * The first call adopts the given list itself, so later batches are appended into that same
     * caller-owned list; notifyDataSetChanged also rebinds the panel, which refreshes the
     * available count.
     */
    public void addRecords(ArrayList<MoneyRecord> moneyRecords) {

        if (records == null) {

            records = moneyRecords;
        } else {
            records.addAll(moneyRecords);
        }

        notifyDataSetChanged();
    }



    /**
     * The reason string picks the badge image and the progress drawable; a reason outside these
     * five leaves whatever a recycled holder last showed.
     */
    public void bindReasonIcon(final MoneyRecordViewHolder viewHolder, final MoneyRecord record){
        if (record.getReason().equals("expired")){
            viewHolder.moneyBackgroundImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.info_overdue_times));
            viewHolder.progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_expired));
        } else if (record.getReason().equals("compensation")) {
            viewHolder.moneyBackgroundImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.info_compensation));
            viewHolder.progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_orange));
        } else if (record.getReason().equals("reward")) {
            viewHolder.moneyBackgroundImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.info_mission));
            viewHolder.progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_reward));
        } else if (record.getReason().equals("campaign")) {
            viewHolder.moneyBackgroundImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.info_campaign_present));
            viewHolder.progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_campaign));
        } else if (record.getReason().equals("rebate")) {
            viewHolder.moneyBackgroundImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_back_campaign));
            viewHolder.progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_rebate));
        }
    }

    @Override
    public int getItemCount() {

        // The extra row is the panel, so 3 records give 4 items, and an empty list gives 0 with no
        // panel.
        if (records == null || records.size() == 0) {
            return 0;
        }
        else {
            // one extra row for the money panel at the top
            return 1 + records.size();
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Position 0 is always the panel, and every later position is a record.
        if (position == 0) {
            return TYPE_PANEL;
        } else {
            return TYPE_RECORD;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MemberInfo memberInfo = activity.getMemberInfo();

        // The panel formats the member's money with thousands separators, so "12345" shows as
        // "12,345", and an unparsable value shows 0.
        if (holder instanceof MoneyPanelViewHolder) {

            // Money panel

            String money = String.format(Locale.TAIWAN, "%,d", NumberUtils.parseIntOrDefault(memberInfo.getMoney(), 0));

            MoneyPanelViewHolder viewHolder = (MoneyPanelViewHolder) holder;
            viewHolder.moneyText.setText(money);
            // The available count is recomputed over all loaded records each time the panel binds.
            viewHolder.canUseText.setText(String.valueOf(getAvailableCount()));

        } else if (holder instanceof  MoneyRecordViewHolder) {

            // Money record
            final MoneyRecordViewHolder viewHolder = (MoneyRecordViewHolder) holder;
            // The panel occupies position 0, so position 1 maps to records index 0.
            final MoneyRecord record = records.get(position - 1);

            // bind moneyText、expiredTimeText、consumeText、progressBar
            viewHolder.moneyText.setText(record.getMoney());


            // An empty expire time shows the no-expiry text; the value must not be null, since
            // isEmpty is called on it.
            if (record.getExpireTime().isEmpty()) {
                viewHolder.expiredTimeText.setText(activity.getString(R.string.text_no_expired));
            } else {
                viewHolder.expiredTimeText.setText(
                        String.format(activity.getString(R.string.money_string_expired), record.getExpireTime()));
            }


            // bind reason icon
            bindReasonIcon(viewHolder, record);


            int remainMoney = 0;

            // Remaining is amount minus used amount: money "100" with useMoney "30" gives 70, and
            // the bar below shows 70 out of a maximum of 100.
            remainMoney = NumberUtils.parseInt(record.getMoney()) - NumberUtils.parseInt(record.getUseMoney());


            viewHolder.remainMoneyText.setText(String.format(activity.getString(R.string.money_string_dollar), remainMoney));

            viewHolder.progressBar.setMax(NumberUtils.parseInt(record.getMoney()));

            viewHolder.progressBar.setProgress(remainMoney);


            // Nothing spent shows the "not yet" text; otherwise the consumption text names the
            // store of the first detail entry, or falls back to the record's first description
            // when there are no detail entries.
            if (remainMoney == NumberUtils.parseInt(record.getMoney())) {
                viewHolder.consumeText.setText(String.format(activity.getString(R.string.money_string_consumption), activity.getString(R.string.string_consume_not_yet)));
            } else if (record.getMoneyRecord() != null && record.getMoneyRecord().size() > 0) {

                MoneyRecordDetail detail = record.getMoneyRecord().get(0);
                viewHolder.consumeText.setText(String.format(activity.getString(R.string.money_string_consumption), detail.getStoreName()));
            } else {
                viewHolder.consumeText.setText(String.format(activity.getString(R.string.money_string_consumption), record.getFirstDescription()));

            }

            // Used takes precedence over expired; both dim the row to 0.2 alpha and show the
            // matching stamp.
            if (record.getUsed().equals("1")) {

                // already used
                viewHolder.transparentLayout.setAlpha((float) 0.2);
                viewHolder.stampImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.info_stamp_use));
                viewHolder.stampImage.setVisibility(View.VISIBLE);

            } else if (record.isExpired()) {

                // expired
                viewHolder.transparentLayout.setAlpha((float) 0.2);
                viewHolder.stampImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.info_stamp_expired));
                viewHolder.stampImage.setVisibility(View.VISIBLE);

            } else {

                // The reset to full opacity and a hidden stamp happens only when the used flag is
                // exactly "0".
                if (record.getUsed().equals("0")) {

                    viewHolder.transparentLayout.setAlpha((float) 1);
                    viewHolder.stampImage.setVisibility(View.INVISIBLE);
                }
            }

            // The listener is replaced on every bind, and the captured record is sent as a
            // Serializable to the detail screen.
            viewHolder.moneyListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.logSelectContentType("返利金_點選返利金列表");
                    Logger.log(TAG, "Check Detail");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("current_money_record", record);
                    Intent intent = new Intent(activity, MoneyRecordDetailActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        if (i == TYPE_PANEL) {
            // Inflates with the activity as context and attachToRoot false, leaving RecyclerView
            // to attach the row.
            View view = LayoutInflater.from(activity).inflate(R.layout.money_list_money_panel, viewGroup, false);
            MoneyPanelViewHolder viewHolder = new MoneyPanelViewHolder(view);

            return viewHolder;
        }

        else if (i == TYPE_RECORD) {
            View view = LayoutInflater.from(activity).inflate(R.layout.money_list_item, viewGroup, false);
            MoneyRecordViewHolder viewHolder = new MoneyRecordViewHolder(view);

            return viewHolder;
        }

        return null;
    }
}

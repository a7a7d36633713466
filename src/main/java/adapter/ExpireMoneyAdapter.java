/*
 * Shows a list of ExpireMoney entries, one row each, with the amount formatted through a string
 * resource and the expiry time shown as given. setExpireList swaps in a new backing list and
 * redraws every row. Each bind reads its entry from that list by the holder's current adapter
 * position.
 */
package adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.ExpireMoney;

import java.util.ArrayList;

public class ExpireMoneyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final String TAG = ExpireMoneyAdapter.class.getSimpleName();

    private BaseActivity activity;
    private ArrayList<ExpireMoney> expireList;

    public ExpireMoneyAdapter(androidx.fragment.app.FragmentActivity activity){
        // The caller must pass a BaseActivity, or this cast throws ClassCastException.
        this.activity = (BaseActivity)activity;
        // Starts empty so getItemCount returns 0 until setExpireList is called.
        expireList = new ArrayList<>();
    }

    public void setExpireList(ArrayList<ExpireMoney> expireList) {
        // Keeps the caller's list reference rather than copying it, so later edits to that list
        // show up on the next bind.
        this.expireList = expireList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return expireList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.activity).inflate(R.layout.prepay_record_list_expire_item, parent, false);
        return new ExpireViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ExpireViewHolder)holder).bind();
    }

    private class ExpireViewHolder extends RecyclerView.ViewHolder {
        private TextView moneyText, expireTimeText;
        private ExpireMoney expireMoney;

        ExpireViewHolder(View itemView) {
            super(itemView);
            moneyText = itemView.findViewById(R.id.money_text);
            expireTimeText = itemView.findViewById(R.id.expire_time);
        }

        private void bind() {
            // Position is read at bind time, so the row always reflects the entry now at that
            // index.
            expireMoney = expireList.get(getAdapterPosition());
            moneyText.setText(String.format(activity.getString(R.string.text_money_text), expireMoney.getMoney()));
            expireTimeText.setText(expireMoney.getExpireTime());

            // the first (soonest) entry is highlighted
            if(getAdapterPosition() == 0) {
                moneyText.setTextColor(Color.parseColor("#E94A4B"));
            } else  {
                // Recycled holders can come from row 0, so the default colour must be set
                // explicitly or the highlight would carry over.
                moneyText.setTextColor(Color.parseColor("#4A4A4A"));
            }
        }
    }
}

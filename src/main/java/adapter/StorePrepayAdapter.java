/*
 * Shows a list of Prepay schemes that starts empty and is swapped out as a whole by
 * setStorePrepay, which then redraws every row. Each row is a SchemeViewHolder, whose bind sets
 * the title, the sale price and a click listener for the scheme it now shows.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.CheckPrepayOrderActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Prepay;
import com.teltatro.alley.data.StorePrepay;

import java.util.ArrayList;

/**
 * The prepay schemes of one store, a row each with what it adds and what it costs. A row opens
 * CheckPrepayOrderActivity to buy that scheme.
 */
public class StorePrepayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Starts empty so the list can be drawn before any data arrives; setStorePrepay may put null
     * here, which getItemCount counts as zero rows.
     */
    private ArrayList<Prepay> schemes = new ArrayList<>();

    public StorePrepayAdapter(Context context) {
        this.context = context;
    }

    public void setStorePrepay(StorePrepay storePrepay) {
        // The whole list is swapped, then every row is redrawn; no per-item change is reported.
        schemes = storePrepay.getPrepayScheme();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return schemes == null ? 0 : schemes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.store_prepay_item, parent, false);
        return new SchemeViewHolder(view);
    }

    /**
     * The cast holds because onCreateViewHolder creates nothing but SchemeViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SchemeViewHolder) holder).bind(schemes.get(position));
    }

    /**
     * Non-static so that bind can reach the adapter's context for its strings and for starting the
     * activity.
     */
    private class SchemeViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView priceText;

        SchemeViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.text_prepay_name);
            priceText = itemView.findViewById(R.id.sale_price);
        }

        private void bind(final Prepay prepay) {
            // Same title as the checkout page: the giveaway is named only when there is one.
            if (prepay.getGiveaway() > 0) {
                // Only this branch parses the string as HTML, so the gift title can carry markup;
                // money and giveaway fill its two placeholders in that order.
                titleText.setText(Html.fromHtml(String.format(context.getString(R.string.text_prepay_title),
                        prepay.getMoney(), prepay.getGiveaway())));
            } else {
                titleText.setText(String.format(context.getString(R.string.text_prepay_no_gift_title), prepay.getMoney()));
            }
            // The sale price is added after a dollar sign exactly as it is, with no number
            // formatting.
            priceText.setText("$" + prepay.getSalePrice());
            itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, CheckPrepayOrderActivity.class);
                // Only the scheme's id is sent, under prepay_id.
                intent.putExtra("prepay_id", prepay.getPrepayId());
                context.startActivity(intent);
            });
        }
    }
}

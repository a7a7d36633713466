/*
 * Lists a product's gifts, one text row each, showing the gift name, the count and the total price
 * through an HTML-formatted string resource.
 */
package adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.checkout.NumberUtils;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.GiftProduct;

import java.util.ArrayList;

public class GiftProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private BaseActivity activity;
    /**
     * The constructor replaces this empty list with the caller's list by reference; that list must
     * not be null, since getItemCount reads its size.
     */
    private ArrayList<GiftProduct> gifts = new ArrayList<>();

    public GiftProductAdapter(BaseActivity activity, ArrayList<GiftProduct> gifts) {
        this.activity = activity;
        this.gifts = gifts;
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GiftViewHolder) {
            final GiftProduct gift = gifts.get(position);
            GiftViewHolder viewHolder = (GiftViewHolder)holder;
            // The total is the unit price times the count, both parsed first; for example price
            // "50" and count "3" give "150".
            String giftPrice = String.valueOf(NumberUtils.parseInt(gift.getGiftPrice()) * NumberUtils.parseInt(gift.getCount()));
            // The name, the raw count string and the total fill the resource format, and
            // Html.fromHtml turns any markup in the result into styled text.
            viewHolder.giftNameView.setText(Html.fromHtml(String.format(activity.getResources().getString(R.string.text_detail_gift_name_and_price), gift.getGiftName(),gift.getCount(), giftPrice)));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_detail_gift_product_item, parent, false);

        return new GiftViewHolder(view);
    }

    private class GiftViewHolder extends RecyclerView.ViewHolder {

        TextView giftNameView;

        GiftViewHolder(View itemView) {
            super(itemView);
            giftNameView = itemView.findViewById(R.id.gift_name);
        }
    }
}

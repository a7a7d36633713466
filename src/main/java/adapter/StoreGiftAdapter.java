/*
 * Lists gifts with each row showing the product name and its order date or date range; tapping a
 * row opens the detail screen that fits the gift's type. The adapter starts empty, and setGifts
 * swaps in a new list and redraws every row. Each view holder keeps the gift it last bound so the
 * click handler reads that gift's ids.
 */
package adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.OrderGiftDetailActivity;
import com.teltatro.alley.OrderPrepayGiftDetailActivity;
import com.teltatro.alley.OrderStoreGiftActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.ListGift;

import java.util.ArrayList;

public class StoreGiftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private BaseActivity activity;
    private ArrayList<ListGift> gifts;

    public final String tag = StoreGiftAdapter.class.getSimpleName();


    /**
     * The activity passed in must be a BaseActivity, otherwise the cast throws a
     * ClassCastException.
     */
    public StoreGiftAdapter(FragmentActivity activity) {
        this.activity = (BaseActivity)activity;

        gifts = new ArrayList<>();
    }

    /**
     * Keeps the caller's list instead of copying it, and notifyDataSetChanged rebinds all rows
     * after the swap.
     */
    public void setGifts(ArrayList<ListGift> gifts) {
        this.gifts = gifts;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The bind position comes from the holder itself through getAdapterPosition, not from the
        // position argument.
        GiftViewHolder giftViewHolder = (GiftViewHolder)holder;
        giftViewHolder.bind();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.order_store_gift_item_new, parent, false);
        return new GiftViewHolder(v);
    }


    class GiftViewHolder extends RecyclerView.ViewHolder{
        private TextView productName;
        private TextView expiredDate;
        private ListGift gift;

        public GiftViewHolder(View itemView) {
            super(itemView);

            productName = itemView.findViewById(R.id.product_name);
            expiredDate = itemView.findViewById(R.id.expired_date);
        }

        private void bind() {
            gift = gifts.get(getAdapterPosition());

            productName.setText(gift.getName());

            // Equal start and end dates show one date; different ones show a range, e.g. "2/1 ~
            // 2/5".
            if (!gift.getOrderStartDate().equals(gift.getOrderEndDate())) {
                String date = gift.getOrderStartDate() + " ~ " + gift.getOrderEndDate();
                expiredDate.setText(date);
            } else {
                expiredDate.setText(gift.getOrderEndDate());
            }

            itemView.setOnClickListener(v->openGiftDetail(v));

        }


        private void openGiftDetail(View v) {
            Intent intent = new Intent();

            // A "prepay" gift passes its prepay order id, while "store" and "product" pass the
            // product order id, each under "order_id" with request code 5. Any other type leaves
            // the tap without effect.
            switch (gift.getType()) {
                case "store":
                    intent.setClass(activity, OrderStoreGiftActivity.class);
                    intent.putExtra("order_id", gift.getProductOrderId());
                    activity.startActivityForResult(intent, 5);
                    break;
                case "prepay":
                    intent.setClass(activity, OrderPrepayGiftDetailActivity.class);
                    intent.putExtra("order_id", gift.getPrepayOrderId());
                    activity.startActivityForResult(intent, 5);
                    break;
                case "product":
                    intent.setClass(activity, OrderGiftDetailActivity.class);
                    intent.putExtra("order_id", gift.getProductOrderId());
                    activity.startActivityForResult(intent, 5);
                    break;
            }

        }
    }
}

/*
 * Shows a list of gift orders, one row per order, with the gift's name and a status button whose
 * label and style come from the order's status code. The hosting screen passes in the context and
 * the list, and RecyclerView calls onCreateViewHolder to inflate rows and onBindViewHolder to fill
 * them. Tapping a row opens OrderGiftDetailActivity for that order through startActivityForResult,
 * so the context must be an Activity.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.OrderGiftDetailActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.GiftOrder;

import java.util.ArrayList;

/**
 * Reads from the list it was given rather than a copy, so the caller must notify the adapter after
 * changing that list.
 */
public class GiftOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<GiftOrder> gifts = new ArrayList<>();

    /**
     * The context both supplies resources and starts the detail screen, so it has to be an
     * Activity.
     */
    public GiftOrderAdapter(Context context, ArrayList<GiftOrder> gifts) {
        this.context = context;
        this.gifts = gifts;
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only rows built by onCreateViewHolder are filled; any other holder type is left
        // untouched.
        if (holder instanceof GiftOrderViewHolder) {
            GiftOrder order = gifts.get(position);
            GiftOrderViewHolder gholder = (GiftOrderViewHolder) holder;
            // The label always reads as one portion of the gift, e.g. a gift named "Cake" shows
            // "Cake 1 份".
            gholder.giftName.setText(String.format("%s 1 份", order.getName()));

            // Each known status string sets the button's text, background and text color together.
            // "1" and "20" get the same pressable look with white text, and every other listed
            // code gets the gray look. A status matching no case changes nothing, so a reused row
            // keeps the button from its earlier binding.
            switch (order.getOrderStatus()) {
                case "1":
                    gholder.giftButton.setText(context.getResources().getString(R.string.btn_order_not_used));
                    gholder.giftButton.setBackgroundResource(R.drawable.bg_press_squash_radius_5);
                    gholder.giftButton.setTextColor(Color.WHITE);
                    break;
                case "2":
                case "15":
                    gholder.giftButton.setText(context.getResources().getString(R.string.btn_order_used));
                    gholder.giftButton.setBackgroundResource(R.drawable.bg_gray243_radius_5);
                    gholder.giftButton.setTextColor(context.getResources().getColor(R.color.light_gray));
                    break;
                case "3":
                    gholder.giftButton.setText(context.getResources().getString(R.string.btn_order_return_money));
                    gholder.giftButton.setBackgroundResource(R.drawable.bg_gray243_radius_5);
                    gholder.giftButton.setTextColor(context.getResources().getColor(R.color.light_gray));
                    break;
                case "18":
                    gholder.giftButton.setText(context.getResources().getString(R.string.btn_order_canceled));
                    gholder.giftButton.setBackgroundResource(R.drawable.bg_gray243_radius_5);
                    gholder.giftButton.setTextColor(context.getResources().getColor(R.color.light_gray));
                    break;
                case "19":
                    gholder.giftButton.setText(context.getResources().getString(R.string.btn_order_canceling));
                    gholder.giftButton.setBackgroundResource(R.drawable.bg_gray243_radius_5);
                    gholder.giftButton.setTextColor(context.getResources().getColor(R.color.light_gray));
                    break;
                case "20":
                    gholder.giftButton.setText(context.getResources().getString(R.string.btn_order_not_used));
                    gholder.giftButton.setBackgroundResource(R.drawable.bg_press_squash_radius_5);
                    gholder.giftButton.setTextColor(Color.WHITE);
                    break;
                case "21":
                case "22":
                    gholder.giftButton.setText(context.getResources().getString(R.string.btn_order_transfer));
                    gholder.giftButton.setBackgroundResource(R.drawable.bg_gray243_radius_5);
                    gholder.giftButton.setTextColor(context.getResources().getColor(R.color.light_gray));
                    break;
            }

            // The listener captures this row's order, so each rebind replaces it with the current
            // order's id.
            gholder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen gets the product order id under the "order_id" extra and
                    // is started with request code 5; the cast fails with a ClassCastException if
                    // the context is not an Activity.
                    Intent intent = new Intent(context, OrderGiftDetailActivity.class);
                    intent.putExtra("order_id", order.getProductOrderId());
                    ((Activity) context).startActivityForResult(intent, 5);
                }
            });
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Inflates against the parent without attaching, so RecyclerView can add the row itself
        // with the parent's layout params.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_gift_item, parent, false);
        return new GiftOrderViewHolder(v);
    }

    /**
     * Looks up both text views once per inflated row, so binding does not search the layout again.
     */
    private class GiftOrderViewHolder extends RecyclerView.ViewHolder {
        TextView giftName;
        TextView giftButton;

        GiftOrderViewHolder(View v) {
            super(v);
            giftName = v.findViewById(R.id.gift_name);
            giftButton = v.findViewById(R.id.gift_button);
        }
    }
}

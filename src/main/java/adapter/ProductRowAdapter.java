/*
 * Binds one AllItem section's data list to a RecyclerView that uses a single row layout, with the
 * category deciding whether store or product fields are shown. Binding a row asks
 * DelayedEventScheduler to schedule an impression for its item at that position, and recycling the
 * row cancels what was scheduled for that item. A tap records the section's event through
 * Analytics and EventTracker, then starts the store or product detail screen. The activity, the
 * section and both records are fixed at construction; only the receiver is created later.
 */
package adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.ProductDetailActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.StoreDetailActivity;
import com.teltatro.alley.data.AllItem;
import com.teltatro.alley.data.AllItemData;
import com.teltatro.alley.data.FirebaseRecord;
import com.teltatro.alley.data.GoogleAnalyticsRecord;

import analytics.Analytics;
import analytics.DelayedEventScheduler;
import analytics.EventTracker;

/**
 * The horizontal row of one home section: its products, or its stores when the section's category
 * is "store". A tap is tracked under the section's records and opens the item.
 */
public class ProductRowAdapter extends RecyclerView.Adapter<ProductRowAdapter.ItemViewHolder> {
    /**
     * Inflates the rows, scopes the image loads and starts the detail screens.
     */
    private final BaseActivity activity;
    private final AllItem section;
    private final GoogleAnalyticsRecord gaRecord;
    private final FirebaseRecord firebaseRecord;
    /**
     * Null until createReceiver first runs, then reused.
     */
    private BroadcastReceiver receiver;

    public ProductRowAdapter(BaseActivity activity, AllItem section, GoogleAnalyticsRecord gaRecord, FirebaseRecord firebaseRecord) {
        this.activity = activity;
        this.section = section;
        this.gaRecord = gaRecord;
        this.firebaseRecord = firebaseRecord;
    }

    /**
     * The row's one receiver, so the host can register it and later unregister the same one. A
     * view update redraws the row.
     */
    public BroadcastReceiver createReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any broadcast that reaches this receiver rebinds every shown row, which also
                    // calls schedule again for each of them.
                    notifyDataSetChanged();
                }
            };
        }
        return receiver;
    }

    @Override
    public int getItemCount() {
        // A section with null data shows no rows instead of failing.
        return section.getData() == null ? 0 : section.getData().size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stores and products share one layout; only the sources of the text differ.
        return new ItemViewHolder(activity.getLayoutInflater().inflate(R.layout.store_detail_multi_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        AllItemData data = section.getData().get(position);
        // Worked out on each bind: in a store section, the line that shows a product's price shows
        // the district.
        boolean isStore = "store".equals(section.getCategory());
        holder.name.setText(isStore ? data.getStoreName() : data.getProductName());
        holder.price.setText(isStore ? data.getDistrict() : data.getPrice());
        // Glide.with(activity) ties the load to the activity's lifecycle, so loads stop when it is
        // destroyed.
        Glide.with(activity).load(data.getImage()).into(holder.image);
        // data and isStore are captured for this bind, so a reused holder gets a new listener for
        // its current item.
        holder.itemView.setOnClickListener(v -> open(data, isStore));
        // The position is the one at bind time, sent along with the section's impression list and
        // promotion position.
        DelayedEventScheduler.getInstance(activity).schedule(data, gaRecord.getImpressionList(), position, gaRecord.getPromotionPosition());
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        // getAdapterPosition can return NO_POSITION, for example while a data change waits for
        // layout; then there is no index to look the item up by, so nothing is cancelled.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            DelayedEventScheduler.getInstance(activity).cancel(section.getData().get(position));
        }
    }

    private void open(AllItemData data, boolean isStore) {
        // Both records are sent before the detail screen starts, using the section's category,
        // action, label and item list.
        Analytics.trackEvent(gaRecord.getCategory(), gaRecord.getAction(), gaRecord.getLabel());
        EventTracker.logItemDataClick(firebaseRecord.getItemList(), data);
        Intent intent;
        if (isStore) {
            intent = new Intent(activity, StoreDetailActivity.class);
            // The store screen is sent the store id under extra_is_store_id.
            intent.putExtra("extra_is_store_id", data.getStoreId());
        } else {
            intent = new Intent(activity, ProductDetailActivity.class);
            // The product screen is sent the content id, not a product id field, under
            // extra_product_id.
            intent.putExtra("extra_product_id", data.getContentId());
        }
        // Both targets get the section's impression list under impression_list.
        intent.putExtra("impression_list", gaRecord.getImpressionList());
        activity.startActivity(intent);
    }

    /**
     * Finds the three views once when the holder is created, so binding does not search the view
     * tree each time.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView price;

        ItemViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.productImageView);
            name = itemView.findViewById(R.id.product_name);
            price = itemView.findViewById(R.id.price_text);
        }
    }
}

/*
 * Shows hot-tag keywords as rows; each bind records the row's position, and the click listener
 * later reads the item at that position. A tap logs the tag and routes by its type: "store" opens
 * StoreListActivity filtered by the tag id, "product" opens ProductFilterListActivity filtered by
 * the tag id with the type value as category, and "category" first reports the click through
 * AlleyApi and then opens ProductFilterListActivity filtered by the type value. Any other type
 * only logs.
 */
package adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;
import api.AlleyApi;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.ProductFilterListActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.StoreListActivity;
import com.teltatro.alley.data.AllItemData;

import java.util.ArrayList;

public class HotTagAdapter extends RecyclerView.Adapter {

    private final String TAG = getClass().getSimpleName();

    private BaseActivity activity;

    /**
     * The empty list is replaced by the constructor argument, and getItemCount reads it without a
     * null check, so the constructor needs a non-null list.
     */
    private ArrayList<AllItemData> items = new ArrayList<>();

    public HotTagAdapter(BaseActivity argActivity, ArrayList<AllItemData> argItems) {
        activity = argActivity;
        // The caller's list itself is kept; nothing in this adapter notifies RecyclerView if that
        // list changes later.
        items = argItems;
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {

        // Only HotTagViewHolder is ever created, so the instanceof check always passes here.
        if (viewHolder instanceof HotTagViewHolder) {
            HotTagViewHolder holder = (HotTagViewHolder) viewHolder;
            holder.bindData();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_list_hottag_item, viewGroup, false);
        HotTagViewHolder viewHolder = new HotTagViewHolder(view);

        return viewHolder;
    }

    private class HotTagViewHolder extends RecyclerView.ViewHolder {

        private TextView keywordText;
        /**
         * Set on each bind and read by the click listener at tap time, so a tap acts on the item
         * the row was last bound to.
         */
        int position;

        public HotTagViewHolder(View itemView) {
            super(itemView);

            keywordText = itemView.findViewById(R.id.keyword_text);
            // Field initializers run after super() and before the rest of this constructor body,
            // so clickListener is already assigned here even though it is declared below.
            itemView.setOnClickListener(clickListener);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.logHotTagClick(items.get(position));
                // A null type would make this String switch throw; matching is exact and
                // case-sensitive.
                switch (items.get(position).getType()){
                    case "store":
                        Intent intent = new Intent(activity, StoreListActivity.class);
                        intent.putExtra("title", items.get(position).getName());
                        intent.putExtra("filter_id", items.get(position).getHotTagId());
                        // Only the store and product routes send the "hottag" origin; the category
                        // route omits it.
                        intent.putExtra("click_from", "hottag");
                        activity.startActivity(intent);

                        break;
                    case "product":
                        Intent intent1 = new Intent(activity, ProductFilterListActivity.class);
                        intent1.putExtra("extra_title", items.get(position).getName());
                        intent1.putExtra("extra_filter_id", items.get(position).getHotTagId());
                        intent1.putExtra("click_from", "hottag");
                        intent1.putExtra("extra_category", items.get(position).getTypeValue());
                        activity.startActivity(intent1);
                        break;
                    case "category":
                        // The category route reports the click to the server through AlleyApi
                        // before it opens the list.
                        AlleyApi.getInstance().clickHotTag(items.get(position).getHotTagId());
                        Intent intent2 = new Intent(activity, ProductFilterListActivity.class);
                        intent2.putExtra("extra_title", items.get(position).getName());
                        // Unlike the product route, the filter id here is the item's type value,
                        // not its hot-tag id, and no category extra is sent.
                        intent2.putExtra("extra_filter_id", items.get(position).getTypeValue());
                        activity.startActivity(intent2);
                }
            }
        };
        private void bindData() {

            // Cached for the click listener, which has no bind position of its own.
            position = getAdapterPosition();
            keywordText.setText(items.get(position).getName());
        }
    }
}

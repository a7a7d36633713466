/*
 * Shows the user's favourite stores in a RecyclerView, with an edit mode and drag reordering.
 * setStores copies the given entries into the adapter's own list. onBindViewHolder then fills each
 * row through helper methods that read that list by position and read the shared editMode flag.
 * enterEditMode and exitEditMode redraw all rows to swap the heart for a sort handle. moveItem,
 * removeStore and markFavorite change the list and notify only the affected rows. A heart tap
 * marks the store unfavourite locally and reports its id to the registered
 * OnFavoriteRemovedListener. Attach and detach start and cancel impression timers keyed by
 * position.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltatro.alley.R;
import com.teltatro.alley.StoreDetailActivity;
import com.teltatro.alley.data.FavoriteStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import analytics.EventTracker;
import analytics.ProductEvent;
import analytics.ProductImpressionTracker;
import util.AppUtils;
import util.CallerTag;
import util.ClickGuard;
import util.Logger;

public class FavoriteStoreAdapter extends RecyclerView.Adapter<FavoriteStoreAdapter.FavoriteViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and used for inflation, strings, Glide and
     * starting the store detail screen.
     */
    private Context context;
    private String tag = FavoriteStoreAdapter.class.getSimpleName();
    /**
     * Read by updateEditMode on every bind, so flipping it only takes effect after the redraw done
     * by the enter and exit methods.
     */
    private boolean editMode = false;
    /**
     * The list is owned by the adapter. setStores clears and refills it instead of replacing it,
     * so the list returned by getStores stays the same live object and reflects moves and
     * removals.
     */
    private ArrayList<FavoriteStore.StoreInfo> stores = new ArrayList<>();
    private OnFavoriteRemovedListener removedListener;

    /**
     * Reads the holder's adapter position rather than a bind-time index, and sets the icon in both
     * branches so recycled rows never keep a stale heart.
     */
    private void applyFavoriteIcon(FavoriteViewHolder holder) {
        boolean isFavorite = stores.get(holder.getAdapterPosition()).isFavorite();
        if (isFavorite) {
            holder.favoriteImage.setImageResource(R.drawable.btn_lcard_favorite_y);
        } else {
            holder.favoriteImage.setImageResource(R.drawable.btn_lcard_favorite_white);
        }
    }

    /**
     * ClickGuard records the tap before checking it, so a second tap within its fast-click window
     * is dropped. The row stays in the list and is only greyed out; removeStore is what takes an
     * entry out.
     */
    private void onUnfavoriteClicked(FavoriteViewHolder holder) {
        ClickGuard.record();
        if (ClickGuard.isFastClick()) {
            return;
        }

        stores.get(holder.getAdapterPosition()).setFavorite(false);
        holder.favoriteImage.setImageResource(R.drawable.btn_grid_love_gray);
        // The listener must be registered through setOnFavoriteRemovedListener before any heart
        // tap, because it is called without a null check.
        removedListener.onStoreRemoved(stores.get(holder.getAdapterPosition()).getStoreId());
    }

    /**
     * Rows with status "3" get a null listener, which also clears any listener left on a recycled
     * row. Other rows open the store detail screen.
     */
    private void bindStoreClick(FavoriteViewHolder holder, int position) {
        if (stores.get(position).getStoreStatus().equals("3")) {
            holder.itemLayout.setOnClickListener(null);
        } else {
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so the correct store opens even
                    // after rows have been moved.
                    Intent intent = new Intent(context, StoreDetailActivity.class);
                    intent.putExtra("extra_is_store_id", stores.get(holder.getAdapterPosition()).getStoreId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                    final FavoriteStore.StoreInfo favoriteInfo = stores.get(holder.getAdapterPosition());
                    // 收藏頁_點擊店家_google
                    EventTracker.logSelectContentWithId("收藏頁_點擊店家", favoriteInfo.getStoreId(), favoriteInfo.getName());
                }
            });
        }
    }

    /**
     * Builds fresh layout params on each bind, so a recycled row never keeps another position's
     * margins. The first row, including a lone single row, gets a 6dp top margin, and the last row
     * gets a 6dp bottom margin. With three stores, row 0 gets top, row 2 gets bottom and row 1
     * gets neither. A single row gets no bottom margin.
     */
    private void applyItemMargins(FavoriteViewHolder holder, int position) {
        LinearLayout.LayoutParams layoutParams = null;
        if (stores.size() == 1) {
            layoutParams = new LinearLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = AppUtils.dpToPx(6, context);
        } else if (position == 0) {
            layoutParams = new LinearLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = AppUtils.dpToPx(6, context);
        } else if (position == AppUtils.lastIndex(stores)) {
            layoutParams = new LinearLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = AppUtils.dpToPx(6, context);
        } else {
            layoutParams = new LinearLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        }
        holder.itemView.setLayoutParams(layoutParams);
    }

    /**
     * In edit mode the sort handle appears. The heart is made INVISIBLE rather than GONE so the
     * row layout keeps its space.
     */
    private void updateEditMode(FavoriteViewHolder holder) {
        if (editMode) {
            holder.sortLayout.setVisibility(View.VISIBLE);
            holder.favoriteImage.setVisibility(View.INVISIBLE);
        } else {
            holder.sortLayout.setVisibility(View.GONE);
            holder.favoriteImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same placeholder drawable covers both loading and a failed load, so rows are never left
     * blank or showing a recycled row's image.
     */
    private void loadStoreImage(FavoriteViewHolder holder, int position) {
        String url = stores.get(position).getImage();
        Logger.debug(tag, CallerTag.get() + url);
        Glide.with(context).load(url)
                .placeholder(R.drawable.product_list_noitems)
                .error(R.drawable.product_list_noitems) //error place holder
                .into(holder.storeImage);
    }

    /**
     * Status "0" shows holiday text with a closed icon. Status "1" clears the text, and resource
     * id 0 means no icon. Status "3" dims the image to 0.2 and uses the hint colour. Any other
     * status returns before touching the views, so they keep whatever the recycled row last
     * showed.
     */
    private void bindStoreStatus(FavoriteViewHolder holder, int position) {
        //--  店家狀態
        String storeStatus = stores.get(position).getStoreStatus();
        float alpha = 1.0f;
        String text;
        int resId;
        switch (storeStatus) {
            case "0":
                text = context.getString(R.string.text_holiday);
                resId = R.drawable.ic_closed;
                break;
            case "1":
                text = "";
                resId = 0;
                break;
            case "3":
                alpha = 0.2f;
                text = context.getString(R.string.text_has_been_off_the_shelf);
                resId = R.drawable.ic_moved;
                holder.statusText.setTextColor(context.getResources().getColor(R.color.hint_color));
                break;
            default:
                return;
        }
        holder.statusText.setText(text);
        holder.statusText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        holder.storeImage.setAlpha(alpha);
    }

    /**
     * A full redraw is required because every visible row has to swap its heart for the sort
     * handle.
     */
    public void enterEditMode() {
        editMode = true;
        notifyDataSetChanged();
    }

    public List<FavoriteStore.StoreInfo> getStores() {
        return stores;
    }

    public void exitEditMode() {
        editMode = false;
        notifyDataSetChanged();
    }

    /**
     * Checks every entry, so duplicate ids are all marked, and each match is redrawn on its own.
     */
    public void markFavorite(String storeId) {
        for (int i = 0; i < stores.size(); i++) {
            if (stores.get(i).getStoreId().equals(storeId)) {
                stores.get(i).setFavorite(true);
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        // The bind steps run in this order and each helper reads stores by index. The list must
        // therefore already contain the position being bound.
        if (holder != null) {
            //--  onclick
            holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUnfavoriteClicked(holder);
                }
            });

            // 店家名稱
            String storeName = stores.get(position).getName();
            Logger.debug(tag, CallerTag.get() + storeName);
            holder.storeNameText.setText(storeName);

            //--  店家評價
            holder.scoreText.setText(stores.get(position).getScore());

            //--  店家位置
            holder.locationText.setText(stores.get(position).getDistrict());

            //--  the item margins
            applyItemMargins(holder, position);

            //--  編輯狀態
            updateEditMode(holder);

            applyFavoriteIcon(holder);

            //--  店家狀態
            bindStoreStatus(holder, position);

            //--  店家圖片
            loadStoreImage(holder, position);

            //--  onclick store 到店家頁
            bindStoreClick(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return stores.size();
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.follow_store_list_item, parent, false);
        FavoriteViewHolder viewHolder = new FavoriteViewHolder(view);
        return viewHolder;
    }

    /**
     * Moves one entry by swapping neighbours, shifting the entries in between by one place. From 1
     * to 3 it swaps (1,2) then (2,3): the item ends at 3 and the old items 2 and 3 move up to 1
     * and 2. From 3 to 1 it swaps (2,3) then (1,2). Equal positions swap nothing. This matches the
     * single notifyItemMoved call.
     */
    public void moveItem(int fromPosition, int toPosition) {
        int position = 0;
        if (fromPosition < toPosition) {
            for (position = 0; position < toPosition - fromPosition; position++) {
                Collections.swap(stores, fromPosition + position, fromPosition + 1 + position);
                // 循環移動商品順序，將指定到商品位置替換成下個商品位置
            }
        }
        if (fromPosition > toPosition) {
            for (position = 0; position < fromPosition - toPosition; position++) {
                Collections.swap(stores, fromPosition - 1 - position, fromPosition - position);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onViewAttachedToWindow(FavoriteViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The key is stored on the holder so detach cancels the same timer even if the row's
        // position changes while it is on screen.
        holder.impressionKey = holder.getAdapterPosition();
        ProductImpressionTracker.getInstance(context).schedule(new ProductEvent(stores.get(holder.impressionKey), "店家內頁"), holder.impressionKey);
    }

    @Override
    public void onViewDetachedFromWindow(FavoriteViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        ProductImpressionTracker.getInstance(context).cancelTimer(holder.impressionKey);
    }

    /**
     * For each id match, the removal is notified at index i before the entry is taken out of the
     * list.
     */
    public void removeStore(String storeId) {
        for (int i = 0; i < stores.size(); i++) {
            if (stores.get(i).getStoreId().equals(storeId)) {
                notifyItemRemoved(i);
                stores.remove(i);
            }
        }

    }

    /**
     * Copies the element references into the owned list, so later changes to the caller's list do
     * not affect the adapter.
     */
    public void setStores(List<FavoriteStore.StoreInfo> data) {
        stores.clear();
        stores.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnFavoriteRemovedListener(OnFavoriteRemovedListener listener) {
        this.removedListener = listener;
    }

    public interface OnFavoriteRemovedListener {
        void onStoreRemoved(String storeId);
    }

    //自定義ViewHolder
    public class FavoriteViewHolder extends RecyclerView.ViewHolder {

        private TextView storeNameText;
        private TextView nameText;
        private TextView scoreText;
        private TextView locationText;
        private TextView statusText;
        private ImageView favoriteImage;
        private ImageView storeImage;
        private LinearLayout sortLayout;
        public LinearLayout itemLayout;
        /**
         * Stays NO_POSITION until the view is first attached, and after that holds the key used to
         * schedule its impression timer.
         */
        private int impressionKey = RecyclerView.NO_POSITION;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.item_layout);
            storeNameText = itemView.findViewById(R.id.store_name_text);
            nameText = itemView.findViewById(R.id.name);
            scoreText = itemView.findViewById(R.id.score_number);
            locationText = itemView.findViewById(R.id.current_location_text);
            statusText = itemView.findViewById(R.id.status_text);
            sortLayout = itemView.findViewById(R.id.sort_layout);
            favoriteImage = itemView.findViewById(R.id.favorite_image);
            storeImage = itemView.findViewById(R.id.store_image);
        }

    }

}

/*
 * Shows nearby stores as image cards followed by a single footer row. It uses the stores list and
 * activity inherited from BaseStoreAdapter. getItemCount and getItemViewType together put the
 * footer at the last position, and only when there is at least one store. A store card's heart
 * checks the login token, calls AlleyApi to add or remove the favourite, and flips the icon at
 * once; a listener lets the callback read and reset that icon. Attach and detach schedule and
 * cancel impression timers, mapping the footer onto the last store.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.LoginActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.StoreDetailActivity;
import com.teltatro.alley.data.Store;

import java.util.Locale;

import analytics.EventTracker;
import analytics.ProductEvent;
import analytics.ProductImpressionTracker;
import api.AlleyApi;
import api.FavoriteCallback;
import app.checkout.FavoriteListStatus;
import util.ClickGuard;

public class StoreListAdapter extends BaseStoreAdapter {

    public StoreListAdapter(BaseActivity activity) {
        super(activity);
    }

    @Override
    public int getItemCount() {
        // Adds one extra row for the footer, so 5 stores give 6 rows. An empty list gives 0 rows,
        // so a footer never shows on its own.
        return (stores.size() == 0) ? 0 : stores.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (viewType) {
            case 0: {
                View view = layoutInflater.inflate(R.layout.store_list_footer_view, parent, false);
                viewHolder = new FooterViewHolder(view);
                break;
            }
            default: {
                View view = layoutInflater.inflate(R.layout.store_list_item, parent, false);
                viewHolder = new StoreViewHolder(view);
                break;
            }
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is view type 0, the footer; every other row is type 1, a store card.
        // onCreateViewHolder inflates the layout that matches each type.
        if (position == getItemCount() - 1) {
            return 0;
        } else {
            return 1;
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Footer rows fall through this check and get no binding.
        if (viewHolder instanceof StoreViewHolder) {
            final StoreViewHolder holder = (StoreViewHolder) viewHolder;

            resizeCardImage(holder.itemView, holder.storeImage);

            final Store store = stores.get(position);

            Glide.with(activity).load(store.getImage())
                    .placeholder(R.drawable.img_lcard_default)
                    .error(R.drawable.img_lcard_default) //error place holder
                    .into(holder.storeImage);
            holder.storeName.setText(store.getStoreName());
            holder.storeDescription.setText(store.getFeature());
            holder.scoreText.setText(store.getScore());
            if (TextUtils.isEmpty(store.getTag())) {//tag is empthy
                holder.tagLayout.setVisibility(View.GONE);
            } else {
                holder.tagLayout.setVisibility(View.VISIBLE);
                holder.tagText.setText(store.getTag());
            }
            // The distance string is parsed as kilometres and must be numeric, or parseDouble
            // throws. Under 1 km it is shown in whole metres, so 0.35 becomes "350 m". Otherwise
            // it is shown with one decimal, so 2.345 becomes "2.3 km".
            double distance = Double.parseDouble(store.getDistance());
            if (distance < 1) { //1公里內
                holder.distanceText.setText(String.format(Locale.TAIWAN, "%.0f m", distance * 1000));
            } else {
                holder.distanceText.setText(String.format(Locale.TAIWAN, "%.1f km", distance));
            }
            if (isFavorite(store)) {
                holder.favoriteImage.setImageResource(R.drawable.btn_lcard_favorite_y);
            } else {
                holder.favoriteImage.setImageResource(R.drawable.btn_lcard_favorite_white);
            }

            holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap is recorded before the fast-click check, so rapid repeat taps do
                    // nothing.
                    ClickGuard.record();
                    if (ClickGuard.isFastClick()) {
                        return;
                    }

                    AlleyApi api = AlleyApi.getInstance();
                    // Without a token the login screen opens with request code 1, and the
                    // favourite state stays as it was.
                    if (!api.hasToken()) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivityForResult(intent, 1);
                        return;
                    }

                    // The current favourite state decides between remove and add. The icon flips
                    // at once, before the API answers. The listener built for the callback exposes
                    // the store id, the current state and a way to set the icon back.
                    if (isFavorite(store)) {
                        api.removeFavorite(0, store.getStoreId(), new FavoriteCallback(activity, 1, buildFavoriteCallback(store, holder)));
                        holder.favoriteImage.setImageResource(R.drawable.btn_lcard_favorite_white);

                    } else {
                        api.addFavoriteStore(0, store.getStoreId(), new FavoriteCallback(activity, 1, buildFavoriteCallback(store, holder)));
                        holder.favoriteImage.setImageResource(R.drawable.btn_lcard_favorite_y);

                        // 收藏商店_google
                        EventTracker.logAddFavoriteStore(store.getStoreId(), store.getStoreName());

                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured when the row was bound, not the adapter position
                    // at click time.
                    Store store = stores.get(position);
                    // 店家列表_點擊店家_google
                    EventTracker.logSelectContentWithId("店家列表_點擊店家", store.getStoreId(), store.getStoreName());

                    Intent intent = new Intent(activity, StoreDetailActivity.class);
                    intent.putExtra("image_url", store.getImage());
                    intent.putExtra("extra_is_store_id", store.getStoreId());

                    // Shares the store image with the detail screen under the transition name
                    // "store" for the scene animation.
                    ActivityOptionsCompat activityOptionsCompat =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(activity, holder.storeImage, "store");

                    activity.startActivity(intent, activityOptionsCompat.toBundle());
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The footer sits at index stores.size(), so it is mapped to the last store index; with 5
        // stores, footer position 5 becomes key 4. Attaching the footer therefore schedules the
        // last store again under the same key.
        int position = holder.getAdapterPosition();
        if (position == stores.size())
            position = stores.size() - 1;
        ProductImpressionTracker.getInstance(activity).schedule(new ProductEvent(stores.get(position), "鄰近店家"), position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // The same footer-to-last-store mapping as on attach, so detach cancels the timer that
        // attach started.
        int position = holder.getAdapterPosition();
        if (position == stores.size())
            position = stores.size() - 1;
        ProductImpressionTracker.getInstance(activity).cancelTimer(position);
    }

    /**
     * Makes the card image span the screen width minus the root's horizontal padding, with a 3:2
     * ratio. For example, 1080 px width with 48 px on each side gives 984 px wide and 656 px high.
     */
    private void resizeCardImage(View root, ImageView storeImage) {
        //--  動態設置卡片圖片大小

        int start = root.getPaddingLeft();
        int end = root.getPaddingRight();
        int padding = start + end;
        int width = activity.getResources().getDisplayMetrics().widthPixels - padding;
        int height = (int) (width / 1.5);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
        storeImage.setLayoutParams(param);
    }

    /**
     * Ties the listener to this store and holder: getId and isFavorite read the store, and
     * setFavorite only repaints the heart.
     */
    private FavoriteCallback.FavoriteListener buildFavoriteCallback(final Store store, final StoreViewHolder holder) {
        return new FavoriteCallback.FavoriteListener() {
            @Override
            public String getId() {
                return store.getStoreId();
            }

            @Override
            public boolean isFavorite() {
                return StoreListAdapter.this.isFavorite(store);
            }

            @Override
            public void setFavorite(final boolean beFavorite) {
                if (beFavorite) {
                    holder.favoriteImage.setImageResource(R.drawable.btn_lcard_favorite_y);
                } else {
                    holder.favoriteImage.setImageResource(R.drawable.btn_lcard_favorite_white);
                }
            }
        };
    }

    /**
     * The favourite state comes from the shared FavoriteListStatus singleton rather than from the
     * Store object, so every card reads the same source.
     */
    private boolean isFavorite(Store store) {
        return FavoriteListStatus.getInstance().isStoreProductChecked(activity, store.getStoreId());
    }

    private class StoreViewHolder extends RecyclerView.ViewHolder {
        ImageView storeImage;
        TextView storeName;
        TextView storeDescription;
        TextView distanceText;
        ImageView favoriteImage;
        View favoriteLayout;
        TextView scoreText;
        View tagLayout;
        TextView tagText;
        View rootView;

        StoreViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            storeImage = itemView.findViewById(R.id.store_image);

            storeName = itemView.findViewById(R.id.store_name);
            storeDescription = itemView.findViewById(R.id.store_description);
            distanceText = itemView.findViewById(R.id.distance_text);

            favoriteImage = itemView.findViewById(R.id.favorite_image);
            favoriteLayout = itemView.findViewById(R.id.favorite_layout);

            scoreText = itemView.findViewById(R.id.score_text);

            tagLayout = itemView.findViewById(R.id.tag_layout);
            tagText = itemView.findViewById(R.id.tag_text);
        }
    }

    /**
     * The footer has no views to bind; only its inflated layout is shown.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}

/*
 * Shows followed products as rows with name, store, price, optional rebate, gift marker, status
 * and image, and supports an edit mode with a sort handle and drag-style reordering through
 * moveItem. onBindViewHolder runs a fixed chain of helpers that restyle every part of a possibly
 * recycled row. Tapping a row opens the product detail screen unless the status is "3". Tapping
 * the favourite button clears the flag and hands the product id to the OnProductRemovedListener.
 * Attach and detach schedule and cancel an impression event in ProductImpressionTracker, keyed by
 * adapter position. context is captured in onCreateViewHolder, and binding and click handling rely
 * on it.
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

import analytics.EventTracker;
import analytics.ProductEvent;
import analytics.ProductImpressionTracker;

import app.checkout.ValueFormat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.teltatro.alley.ProductDetailActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.FavoriteProduct;

import util.AppUtils;
import util.CallerTag;
import util.ClickGuard;
import util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FollowProductAdapter extends RecyclerView.Adapter<FollowProductAdapter.ProductViewHolder> {

    public interface OnProductRemovedListener {
        public void onProductRemoved(String productId);
    }

    private final String TAG = FollowProductAdapter.class.getSimpleName();
    private ArrayList<FavoriteProduct.ProductInfo> products = new ArrayList<>();
    /**
     * Set from the parent in onCreateViewHolder; used for strings, colours, Glide, the impression
     * tracker and startActivity.
     */
    private Context context;
    /**
     * Read by updateEditVisibility; enterEditMode and exitEditMode redraw all rows so the change
     * reaches every visible holder.
     */
    private boolean editMode;
    /**
     * Called by unfavorite without a null check, so setRemoveListener must run before the first
     * favourite tap.
     */
    private FollowProductAdapter.OnProductRemovedListener removeListener;

    public FollowProductAdapter() {
        this.editMode = false;
    }

    public void enterEditMode() {
        this.editMode = true;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so the order produced by moveItem is visible to the caller.
     */
    public ArrayList<FavoriteProduct.ProductInfo> getProducts() {
        return products;
    }

    public void exitEditMode() {
        this.editMode = false;
        notifyDataSetChanged();
    }

    //標記產品為收藏
    public void markFavorite(String productId) {
        // Marks every entry with a matching id, not just the first, and refreshes each matched
        // row.
        for(int i = 0; i < products.size(); i++) {
            if(products.get(i).getProductId().equals(productId)) {
                products.get(i).setFavorite(true);
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v;
        v = LayoutInflater.from(context).inflate(R.layout.follow_product_list_item, parent, false);

        return new ProductViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, int position) {
        if (holder != null) {
            final int pos = position;
            Logger.log(TAG, CallerTag.get() + "position : " + pos);
            //Favourite Icon click action
            holder.favoriteLayout.setOnClickListener(view -> onFavoriteClick(holder, view));

            holder.storeNameText.setText(products.get(pos).getStorename());
            holder.priceText.setText(String.format("%s%s", context.getString(R.string.text_money_prefix), products.get(pos).getSalePrice()));
            holder.nameText.setText(products.get(pos).getName());
            // The rebate row appears only for a non-null value other than the exact strings "0"
            // and "0.0"; for example "5" shows "返 $5", while "0.0" hides it.
            if (products.get(pos).getRebatePoint() != null && !products.get(pos).getRebatePoint().equals("0") && !products.get(pos).getRebatePoint().equals("0.0") ) {
                holder.rebateLayout.setVisibility(View.VISIBLE);
                holder.rebatePoint.setText("返 $" + products.get(pos).getRebatePoint());
                holder.rebatePercent.setText(ValueFormat.formatPercent(products.get(pos).getRebatePercent()));
            } else {
                holder.rebatePoint.setText("");
                holder.rebatePercent.setText("");
                // INVISIBLE rather than GONE keeps the rebate area's layout space.
                holder.rebateLayout.setVisibility(View.INVISIBLE);
            }

            holder.followGift.setVisibility(products.get(pos).getGiftProduct() != null ? View.VISIBLE : View.GONE);

            // These helpers must all run on every bind because each one overwrites state that a
            // recycled view may still carry.
            updateMargins(holder, pos);
            updateEditVisibility(holder);
            updateFavoriteIcon(holder);

            bindStatus(holder, pos);
            loadImage(holder, pos);
            updateClickListener(holder, pos);
        }
    }

    /**
     * Builds fresh LayoutParams each time, which also drops margins left by an earlier binding.
     * With three items, index 0 gets a 6dp top margin, index 1 gets none, and index 2 gets a 6dp
     * bottom margin. A single item takes the first branch and gets only the top margin.
     */
    private void updateMargins(final ProductViewHolder holder, int pos) {
        LinearLayout.LayoutParams lp;
        if(products.size() == 1) { // Only one item
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = AppUtils.dpToPx(6, this.context);
        } else if(pos == 0) { // Top item
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = AppUtils.dpToPx(6, this.context);
        } else if(pos == AppUtils.lastIndex(products)) { // bottom item
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = AppUtils.dpToPx(6, this.context);
        } else { // middle item
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        holder.itemView.setLayoutParams(lp);
    }

    private void updateEditVisibility(final ProductViewHolder holder) {
        // In edit mode the favourite button turns INVISIBLE and keeps its space while the sort
        // handle appears; otherwise the handle is GONE.
        if(this.editMode) {
            holder.sortLayout.setVisibility(View.VISIBLE);
            holder.favoriteLayout.setVisibility(View.INVISIBLE);
        } else {
            holder.sortLayout.setVisibility(View.GONE);
            holder.favoriteLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateFavoriteIcon(final ProductViewHolder holder) {
        // Looks up the entry through the holder's adapter position rather than the bind position
        // argument.
        boolean isFavorite = products.get(holder.getAdapterPosition()).isFavorite();
        if (isFavorite)
            holder.favoriteImage.setImageResource(R.drawable.btn_grid_love_yellow);
        else
            holder.favoriteImage.setImageResource(R.drawable.btn_grid_love_gray);
    }

    /**
     * Shows the same drawable while loading and on failure; the casts only rejoin Glide's builder
     * chain.
     */
    private void loadImage(final ProductViewHolder holder, int pos) {
        ((RequestBuilder) ((RequestBuilder) Glide.with(this.context)
                .load(products.get(pos).getMediumImage())
                .placeholder(R.drawable.product_list_noitems))
                .error(R.drawable.product_list_noitems))
                .into(holder.storeImage);
    }

    private void bindStatus(final ProductViewHolder holder, int pos) {

        // Only the four listed status strings restyle the row; any other value leaves whatever
        // text, icon and alpha the recycled view last had.
        switch(products.get(pos).getProductStatus()) {
            case "0": // 店休
                holder.statusText.setText(context.getString(R.string.text_holiday));
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_closed, 0, 0, 0);
                // Alpha is reset to full in the non-"3" cases because a recycled view may have
                // been dimmed by a status "3" row.
                holder.storeImage.setAlpha(1.0f);
                holder.statusText.setTextColor(context.getResources().getColor(R.color.hint_color));
                break;
            case "1": // 可下單
                holder.statusText.setText("");
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.storeImage.setAlpha(1.0f);
                holder.statusText.setTextColor(context.getResources().getColor(R.color.squash));
                break;
            case "2": // 銷售不足
                holder.statusText.setText(context.getString(R.string.text_sold_out));
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sale_coupon_pas, 0, 0, 0);
                holder.storeImage.setAlpha(1.0f);
                holder.statusText.setTextColor(context.getResources().getColor(R.color.hint_color));
                break;
            case "3": // 已下架
                holder.statusText.setText(context.getString(R.string.text_has_been_off_the_shelf));
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_moved, 0, 0, 0);
                holder.statusText.setTextColor(this.context.getResources().getColor(R.color.hint_color));
                // Status "3" dims the image to 20% opacity.
                holder.storeImage.setAlpha(0.2f);
                break;
        }
    }

    private void updateClickListener(final ProductViewHolder holder, int pos) {
        final int position = pos;
        FavoriteProduct.ProductInfo info = products.get(position);
        if(info.getProductStatus().equals("3")) {
            // Clearing the listener is needed because a recycled view may still hold one from an
            // earlier row.
            holder.itemView.setOnClickListener(null);
        } else {
            holder.itemView.setOnClickListener(view -> openProductDetail(info, view));
        }
    }

    /**
     * Moves one entry by swapping neighbours step by step, so the entries in between shift by one.
     * Moving from 1 to 4 swaps (1,2), (2,3), then (3,4): the entry ends at 4 and the old entries 2
     * to 4 move up to 1 to 3. Equal positions swap nothing but still notify.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = 0; i < toPosition - fromPosition; i++) {
                Collections.swap(products, fromPosition + i, (fromPosition + 1) + i);
            }
        }

        if (fromPosition > toPosition) {
            for (int i = 0; i < fromPosition - toPosition; i++) {
                // Moving from 4 to 1 swaps (3,4), (2,3), then (1,2), carrying the entry down to
                // index 1.
                Collections.swap(products, fromPosition - 1 - i, fromPosition - i);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onViewAttachedToWindow(ProductViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // onViewDetachedFromWindow cancels with the same position key that is scheduled here.
        ProductEvent event = new ProductEvent(products.get(holder.getAdapterPosition()), "商品內頁");
        // The key is stored on the holder so detach cancels the same timer even if the row's
        // position has changed since.
        holder.impressionKey = holder.getAdapterPosition();
        ProductImpressionTracker.getInstance(context).schedule(event, holder.impressionKey);
    }

    @Override
    public void onViewDetachedFromWindow(ProductViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        ProductImpressionTracker.getInstance(context).cancelTimer(holder.impressionKey);
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder{

        public LinearLayout itemLayout;
        private TextView storeNameText, priceText, statusText, nameText, rebatePoint, rebatePercent, followGift;
        private ImageView storeImage, favoriteImage;
        private LinearLayout favoriteLayout, sortLayout, rebateLayout;
        /**
         * Stays NO_POSITION until the view is first attached.
         */
        private int impressionKey = RecyclerView.NO_POSITION;

        public ProductViewHolder(View itemView) {
            super(itemView);
            this.itemLayout = itemView.findViewById(R.id.item_layout);
            this.storeNameText = itemView.findViewById(R.id.store_name_text);
            this.storeImage = itemView.findViewById(R.id.store_image);
            this.sortLayout = itemView.findViewById(R.id.sort_layout);
            this.favoriteImage = itemView.findViewById(R.id.favorite_image);
            this.statusText = itemView.findViewById(R.id.status_text);
            this.priceText = itemView.findViewById(R.id.price_text);
            this.nameText = itemView.findViewById(R.id.name);
            this.favoriteLayout = itemView.findViewById(R.id.favorite_layout);
            this.rebateLayout = itemView.findViewById(R.id.rebate_layout);
            this.rebatePoint = itemView.findViewById(R.id.rebate_point);
            this.rebatePercent = itemView.findViewById(R.id.rebate_percent);
            this.followGift = itemView.findViewById(R.id.follow_gift);
        }

    }

    /**
     * Logs timestamps around the scan. For each entry whose id matches, it notifies the removal at
     * that index and then removes the entry from the list.
     */
    public void removeProduct(String productId) {
        Logger.log(TAG, CallerTag.get() + "startTime : " + System.currentTimeMillis());
        for(int i = 0; i < products.size(); i++) {
            if(products.get(i).getProductId().equals(productId)) {
                notifyItemRemoved(i);
                products.remove(i);
            }
        }
        Logger.log(TAG, CallerTag.get() + "endTime : " + System.currentTimeMillis());
    }

    public void setProducts(List<FavoriteProduct.ProductInfo> products) {
        // Copies the given entries into the adapter's own list instead of keeping the caller's
        // reference. After clear, the size is 0, so addAll inserts at the start.
        this.products.clear();
        this.products.addAll(this.products.size(), products);
        notifyDataSetChanged();
    }

    public void setRemoveListener(FollowProductAdapter.OnProductRemovedListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    private void onFavoriteClick(final ProductViewHolder holder, View view) {
        unfavorite(holder);
    }

    /**
     * Updates the model flag and the icon right away, then reports the product id. Both lookups
     * use the adapter position at tap time.
     */
    private void unfavorite(final ProductViewHolder holder) {
        ClickGuard.reset();
        if(ClickGuard.isBlocked()) return;

        // 改favorite變數
        this.products.get(holder.getAdapterPosition()).setFavorite(false);

        holder.favoriteImage.setImageResource(R.drawable.btn_grid_love_gray);
        // 從收藏清單移出
        this.removeListener.onProductRemoved(this.products.get(holder.getAdapterPosition()).getProductId());
    }

    /**
     * Logs the click before starting ProductDetailActivity with the product id as an extra.
     */
    private void openProductDetail(FavoriteProduct.ProductInfo product, View view) {
        EventTracker.logFavoriteProductClick(product);
        Intent intent = new Intent(this.context, ProductDetailActivity.class);
        intent.putExtra("extra_product_id", product.getProductId());
        this.context.startActivity(intent);
    }
}

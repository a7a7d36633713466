/*
 * Binds a store's products into a RecyclerView of at most eleven cells. The first ten positions
 * show a product either as a compact item or as a card, chosen by its display type, and position
 * ten, when present, is a tile that opens the store's full list. Binding a compact item wires its
 * favourite toggle, restock reminder, discount, rebate, tag and gift rows, records the holder in a
 * shared list and stores the data as the root tag. The broadcast receiver and the attach and
 * detach hooks later read that tag to refresh a heart icon or to start and cancel impression
 * events. Several visibilities depend on state left by earlier binding steps, so their order
 * matters.
 */
package adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.LoginActivity;
import com.teltatro.alley.ProductDetailActivity;
import com.teltatro.alley.ProductDetailCardActivity;
import com.teltatro.alley.ProductFilterListActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.AllItemData;
import com.teltatro.alley.data.GiftProduct;
import com.teltatro.alley.data.ImageBinder;
import com.teltatro.alley.data.Store;

import analytics.DelayedEventScheduler;
import analytics.EventTracker;
import analytics.ProductEvent;
import analytics.ProductImpressionTracker;
import api.AlleyApi;
import api.FavoriteCallback;
import app.checkout.FavoriteListStatus;
import app.checkout.NumberUtils;
import app.checkout.ValueFormat;
import util.CallerTag;
import util.ClickGuard;
import util.Logger;

import java.util.ArrayList;

public class StoreDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String logTag = StoreDetailAdapter.class.getSimpleName();

    /**
     * View type constants returned by getItemViewType and matched in onCreateViewHolder; position
     * alone picks VIEW_TYPE_MORE, and the product's display type picks between the other two.
     */
    private final int VIEW_TYPE_PRODUCT = 0;
    private final int VIEW_TYPE_MORE = 1;
    private final int VIEW_TYPE_CARD = 2;

    private BaseActivity activity;
    private Store store;
    /**
     * The store's product list as returned by getProduct at construction; positions index into it
     * directly, and the impression hooks compare its elements by identity.
     */
    private ArrayList<AllItemData> products;
    private String storeId;
    /**
     * One flag per product telling whether its cell uses the taller 246 dp height instead of 232
     * dp; filled once in the constructor from the gift data present then.
     */
    private boolean[] enlargedFlags;

    /**
     * Product holders that were bound and not yet recycled; the favourite receiver scans it to
     * find the item for a product id. A holder is appended on each product bind and removed in
     * onViewRecycled.
     */
    private ArrayList<RecyclerView.ViewHolder> boundHolders = new ArrayList<>();

    /**
     * Reacts to favourite changes reported by other screens; only RequestContentType 3 is handled,
     * and any other value, including the default 0, does nothing.
     */
    private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int requestContentType = intent.getIntExtra("RequestContentType", 0);

            switch (requestContentType) {
                // 從詳細頁回來，若有更動我的最愛項目，就更新愛心狀態
                case 3:
                    String productId = intent.getStringExtra("current_product");
                    // The is_favorite extra is only logged; the icon state is re-read from
                    // FavoriteListStatus below so it matches the shared favourite list.
                    boolean isFavorite = intent.getBooleanExtra("is_favorite", false);

                    Logger.debug(logTag, CallerTag.get() + "productId : " + productId);
                    Logger.debug(logTag, CallerTag.get() + "isFavorite : " + isFavorite);

                    for (RecyclerView.ViewHolder holder : boundHolders) {
                        if (holder instanceof ProductViewHolder) {
                            ProductViewHolder viewHolder = (ProductViewHolder) holder;
                            // The data object is the root tag set in onBindViewHolder in the same
                            // bind that adds the holder to boundHolders.
                            AllItemData data = (AllItemData) viewHolder.root.getTag();

                            if (data.getContentId().equals(productId)) {         // Make sure it's the one we are looking for

                                boolean favorite = FavoriteListStatus.getInstance().isFavoriteProductChecked(activity, productId);

                                updateFavoriteIcon(viewHolder.favoriteIcon, favorite);

                                // Stops at the first matching holder, so if one product is bound
                                // in more than one holder, only the first one found is redrawn.
                                return;
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Returns the receiver; nothing in this adapter registers it, so it only reacts after the
     * caller registers it.
     */
    public BroadcastReceiver getFavoriteReceiver() {
        return favoriteReceiver;
    }

    /**
     * Takes the product list from the store and precomputes enlargedFlags: a product with gifts is
     * enlarged together with its partner in the pair (0,1), (2,3) and so on, so both items of a
     * pair get the same height.
     */
    public StoreDetailAdapter(BaseActivity activity, Store store, String storeId) {
        this.activity = activity;
        this.store = store;
        this.products = store.getProduct();
        this.storeId = storeId;

        enlargedFlags = new boolean[products.size()];

        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getGiftProduct() != null) {
                enlargedFlags[i] = true;

                // Example: a gift at index 3 takes the odd branch and flags indices 2 and 3; a
                // gift at index 4 in a five-item list flags only 4, because the bounds check keeps
                // it from reaching index 5.
                if (i % 2 == 0 && i < products.size() - 1) {
                    enlargedFlags[i + 1] = true;
                } else if (i % 2 != 0) {
                    enlargedFlags[i - 1] = true;
                }
            }
        }
    }

    /**
     * Holder for the compact product layout; it looks up every sub-view once, so binding only sets
     * content and visibility.
     */
    private class ProductViewHolder extends RecyclerView.ViewHolder {
        View root;

        ImageView productImage;
        TextView  productName;
        TextView  priceText;
        View      tagLayout;
        ImageView favoriteIcon;
        View      favoriteLayout;
        LinearLayout rebateLayout;
        TextView  rebatePercent;

        LinearLayout featureTagLayout;
        TextView firstTag;
        TextView secondTag;
        TextView thirdTag;

        LinearLayout scoreLayout;
        TextView scoreText;
        TextView attentionText;

        TextView originPrice;
        TextView discountPercent;
        TextView discountSign;
        ImageView starImage;
        ImageView profitTag;
        ImageView soldOutImage;

        View arrivedLayout;
        ImageView arriveButtonHolder;
        ImageView arrivedBellImage;
        TextView arrivedText;
        TextView distanceText;

        View giftView;
        TextView firstGift;
        TextView secondGift;
        TextView giftMore;

        /**
         * The sized container whose height bindGiftInfo sets from enlargedFlags.
         */
        View cardView;

        ProductViewHolder(View root) {
            super(root);

            this.root = root;

            productImage = root.findViewById(R.id.productImageView);
            productName = root.findViewById(R.id.product_name);
            priceText = root.findViewById(R.id.price_text);
            favoriteIcon = root.findViewById(R.id.favorite_image);
            favoriteLayout = root.findViewById(R.id.favorite_layout);
            tagLayout = root.findViewById(R.id.tag_layout);

            rebateLayout = root.findViewById(R.id.rebate_layout);
            rebatePercent = root.findViewById(R.id.rebate_percent);

            featureTagLayout = root.findViewById(R.id.feature_tag_layout);
            firstTag = root.findViewById(R.id.first_tag);
            secondTag = root.findViewById(R.id.second_tag);
            thirdTag = root.findViewById(R.id.third_tag);

            scoreLayout = root.findViewById(R.id.score_layout);
            scoreText = root.findViewById(R.id.score_text);
            attentionText = root.findViewById(R.id.attention_text);

            originPrice = root.findViewById(R.id.origin_price);
            discountPercent = root.findViewById(R.id.discount_percent);
            discountSign = root.findViewById(R.id.discount_sign);

            profitTag = root.findViewById(R.id.profit_tag);
            starImage = root.findViewById(R.id.star_image);

            soldOutImage = root.findViewById(R.id.sold_out_image);

            arrivedLayout = root.findViewById(R.id.arrived_layout);
            arriveButtonHolder = root.findViewById(R.id.arrive_button_holder);
            arrivedBellImage = root.findViewById(R.id.arrived_bell_image);
            arrivedText = root.findViewById(R.id.arrived_text);
            distanceText = root.findViewById(R.id.distance_text);

            giftView = root.findViewById(R.id.gift_view);
            firstGift = root.findViewById(R.id.first_gift);
            secondGift = root.findViewById(R.id.second_gift);
            giftMore = root.findViewById(R.id.gift_more);

            cardView = root.findViewById(R.id.store_detail_card_view);
        }
    }

    /**
     * Holder for the trailing tile; the whole root acts as the click target.
     */
    private class MoreViewHolder extends RecyclerView.ViewHolder {
        TextView moreText;
        View moreContainer;

        MoreViewHolder(View root) {
            super(root);
            moreContainer = root;
            moreText = root.findViewById(R.id.more_text);
        }
    }

    /**
     * Holder for the card layout, which shows a subtitle, starred tags and a more marker, and has
     * no favourite or reminder controls.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder {

        ImageView productImage;
        TextView  productName;
        TextView subtitle;
        TextView firstTag;
        TextView secondTag;
        TextView thirdTag;
        TextView moreTag;
        TextView  originPrice;
        View  soldOutImage;
        TextView  priceText;
        View cardView;

        CardViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.store_detail_card_view);
            productImage = itemView.findViewById(R.id.productImageView);
            productName = itemView.findViewById(R.id.product_name);
            subtitle = itemView.findViewById(R.id.subtitle);
            firstTag = itemView.findViewById(R.id.first_tag);
            secondTag = itemView.findViewById(R.id.second_tag);
            thirdTag = itemView.findViewById(R.id.third_tag);
            moreTag = itemView.findViewById(R.id.more_tag);
            originPrice = itemView.findViewById(R.id.origin_price);
            soldOutImage = itemView.findViewById(R.id.sold_out_image);
            priceText = itemView.findViewById(R.id.price_text);
        }
    }


    /**
     * Reads the favourite state from the shared FavoriteListStatus on every call; the adapter
     * keeps no copy of its own.
     */
    private boolean isFavorite(AllItemData data) {
        return FavoriteListStatus.getInstance().isFavoriteProductChecked(activity, data.getContentId());
    }

    /**
     * Caps the list at eleven cells when the store reports more than eleven products, otherwise
     * shows every loaded product. Example: a productCount of 30 gives 11 cells, ten products plus
     * the tile at position 10.
     */
    @Override
    public int getItemCount() {
        if (store.getProductCount() > 11) {
            return 11;
        }

        return products.size();
    }

    /**
     * Positions 0 to 9 show products, as a card when displayType is "2" and as a compact item
     * otherwise; position 10 is the tile. With a count of exactly eleven and eleven loaded
     * products, position 10 still shows the tile instead of the eleventh product.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < 10) {
            if ("2".equals(products.get(position).getDisplayType())) {
                return VIEW_TYPE_CARD;
            } else {
                return VIEW_TYPE_PRODUCT;
            }

        } else {
            return VIEW_TYPE_MORE;
        }
    }

    /**
     * Dispatches on holder class. For compact items, tag and rebate visibility are set before
     * showArrivalNotice reads them, and the reminder layout is settled before bindGiftInfo checks
     * it.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProductViewHolder) {
            final ProductViewHolder viewHolder = (ProductViewHolder) holder;
            final AllItemData data = products.get(position);

            viewHolder.productName.setText(data.getProductName());
            viewHolder.priceText.setText(String.format("$%s", data.getPrice()));

            String imageUrl = data.getImage();

            Glide.with(activity).load(imageUrl)
                 .placeholder(R.drawable.img_scard_default)
                 .error(R.drawable.img_scard_default)
                 .into(viewHolder.productImage);

            // Quantity "0" marks the product as sold out; the same test combined with type "NP"
            // later decides the restock reminder.
            boolean stockOut = data.getQuantity().equals("0");
            viewHolder.soldOutImage.setVisibility(stockOut ? View.VISIBLE : View.GONE);

            viewHolder.root.setOnClickListener(view -> openProductDetail(data, viewHolder, view));

            // A score of "0" shows placeholder text and hides the star with INVISIBLE, so the star
            // keeps its space.
            if (data.getScore().equals("0")) {
                viewHolder.scoreText.setText(activity.getString(R.string.text_no_score));
                viewHolder.starImage.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.scoreText.setText(data.getScore());
                viewHolder.starImage.setVisibility(View.VISIBLE);
            }

            ArrayList<String> featureTag = data.getFeatureTag();

            // INVISIBLE rather than GONE marks a product with no tags; showArrivalNotice and
            // hideArrivalNotice leave an INVISIBLE layout untouched, so they never reveal an empty
            // tag row.
            viewHolder.featureTagLayout.setVisibility(featureTag == null ? View.INVISIBLE : View.VISIBLE);

            if (featureTag != null) {
                ArrayList<TextView> tags = new ArrayList<>();
                tags.add(viewHolder.firstTag);
                tags.add(viewHolder.secondTag);
                tags.add(viewHolder.thirdTag);

                // 根據總標籤數量安排 tag 顯示
                for (int i = 0; i < tags.size(); i++) {
                    // Shows one view per tag and hides the rest: with two tags, i = 2 gives 2 - 1
                    // < 2, so the third view is GONE. Tags past the third are not shown here.
                    tags.get(i).setVisibility(featureTag.size() - 1 < i ? View.GONE : View.VISIBLE);

                    if (i < featureTag.size()) {
                        tags.get(i).setText(String.format(" %s ", data.getFeatureTag().get(i)));
                    }
                }
            }

            // A missing rebate, or one of "0.0" or "0", hides the rebate layout; showArrivalNotice
            // later uses this visibility to decide whether the score row fits.
            if (products.get(position).getRebatePoint() == null
                    || products.get(position).getRebatePoint().equals("0.0")
                    || products.get(position).getRebatePoint().equals("0")) {

                viewHolder.rebateLayout.setVisibility(View.GONE);
                viewHolder.rebatePercent.setText("");
            } else {
                viewHolder.rebateLayout.setVisibility(View.VISIBLE);
                viewHolder.rebatePercent.setText("" + ValueFormat.formatPercent(products.get(position).getRebatePercent()));
            }

            // Falls back to the click count in the text_click_count format when no attention text
            // is given.
            viewHolder.attentionText.setText(data.getAttention() == null ? String.format(activity.getString(R.string.text_click_count), data.getClick()) : data.getAttention());
            viewHolder.originPrice.setText(String.format("$%s", data.getOriginPrice()));

            // Origin price strike line
            Paint paint = viewHolder.originPrice.getPaint();
            // setFlags replaces every paint flag with the strike-through flag, which is why
            // anti-aliasing is switched on again on the next line.
            paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            paint.setAntiAlias(true);

            // Parses both prices to derive the price as a rounded percentage of the original
            // price.
            int price = NumberUtils.parseInt(data.getPrice());
            int originPrice = NumberUtils.parseInt(data.getOriginPrice());

            // Example: price 75 with origin 100 gives "75"; price 80 with origin 100 gives "80".
            String percent = String.valueOf((int) Math.round((double) price / (double) originPrice * 100));

            viewHolder.discountPercent.setVisibility(View.VISIBLE);
            viewHolder.discountSign.setVisibility(View.VISIBLE);

            // "100" means no discount, so the number and its sign are hidden; both were made
            // visible just above, so a recycled holder does not keep an earlier hidden state.
            if (percent.equals("100")) {
                viewHolder.discountPercent.setVisibility(View.INVISIBLE);
                viewHolder.discountSign.setVisibility(View.INVISIBLE);
            } else if (percent.contains("0")) {
                percent = percent.substring(0, 1);
            }

            viewHolder.discountPercent.setText(percent);
            // Red coupon icon when the profit id is "0" or the type is "NP", green otherwise.
            viewHolder.profitTag.setImageResource(data.getProfitId().equals("0") || data.getType().equals("NP") ? R.drawable.ic_coupon_red : R.drawable.ic_coupon_green);

            // A sold-out "NP" product shows the reminder button, whose state mirrors the favourite
            // state: a favourite product shows the reminder as already set.
            if (stockOut && data.getType().equals("NP")) {
                showArrivalNotice(viewHolder);
                updateArrivalButton(viewHolder, isFavorite(data));

            } else {
                hideArrivalNotice(viewHolder);
            }

            updateFavoriteIcon(viewHolder.favoriteIcon, isFavorite(data));

            // Toggles the favourite. The heart, and for a sold-out NP item the reminder button,
            // are drawn as the opposite state before the request is sent; the listener passed to
            // FavoriteCallback can read the state again and redraw the heart through setFavorite.
            viewHolder.favoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String contentId = data.getContentId();

                    // mark is called before isBlocked, and a blocked click returns before anything
                    // changes.
                    ClickGuard.mark();
                    if (ClickGuard.isBlocked()) return;

                    // Without an API token the user is sent to the login screen with request code
                    // 1, and nothing is toggled.
                    if (!AlleyApi.getInstance().hasToken()) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivityForResult(intent, 1);
                        return;
                    }

                    Logger.debug(logTag, CallerTag.get() + "StoreDetail Favorite : " + isFavorite(data));

                    if (data.getQuantity().equals("0") && data.getType().equals("NP")) {
                        updateArrivalButton(viewHolder, !isFavorite(data));
                    }

                    updateFavoriteIcon(viewHolder.favoriteIcon, !isFavorite(data));

                    // Chooses remove or add from the state as it stands before the request; the
                    // icon already shows the state being requested.
                    if (isFavorite(data)) {
                        // Remove from favorite
                        AlleyApi.getInstance().removeFavorite(1, contentId, new FavoriteCallback(activity, 0, createFavoriteCallback(data, viewHolder)));

                    } else {
                        // Add to favorite
                        AlleyApi.getInstance().addFavorite(1, contentId, new FavoriteCallback(activity, 0, createFavoriteCallback(data, viewHolder)));

                        // Only adds are reported to analytics; removals are not logged.
                        EventTracker.logAddFavoriteProduct(data.getContentId(), data.getProductName(), EventTracker.translateCategory(data.getFilter()), data.getPrice());
                    }
                }
            });

            // Must run after the reminder step, since bindGiftInfo reads arrivedLayout visibility
            // to decide which rows to hide.
            bindGiftInfo(viewHolder, data, position);

            // Registers the holder for favourite broadcasts and stores the data as the root tag,
            // which the receiver and the attach and detach hooks read to find this item's product.
            boundHolders.add(viewHolder);
            viewHolder.root.setTag(data);

        } else if (holder instanceof MoreViewHolder) {
            final MoreViewHolder viewHolder = (MoreViewHolder) holder;

            // The tile opens the filtered product list for this store, passing its name, id and
            // the impression list label.
            viewHolder.moreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String title = store.getStoreName();
                    final String storeId = store.getStoreId();

                    Intent filterIntent = new Intent(activity, ProductFilterListActivity.class);

                    filterIntent.putExtra("extra_title", title);
                    filterIntent.putExtra("extra_store_id", storeId);
                    filterIntent.putExtra("impression_list",
                                          activity.getString(R.string.ga_impression_menu_list));

                    activity.startActivity(filterIntent);
                }
            });

        } else if (holder instanceof CardViewHolder) {
            final CardViewHolder viewHolder = (CardViewHolder) holder;
            final AllItemData data = products.get(position);

            // Card height uses the same 246 or 232 dp choice from enlargedFlags, converted to
            // pixels for the current display density.
            ViewGroup.LayoutParams params = viewHolder.cardView.getLayoutParams();
            params.height =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, enlargedFlags[position] ? 246 : 232, activity.getResources().getDisplayMetrics());
            viewHolder.cardView.setLayoutParams(params);

            Glide.with(activity).load(data.getImage())
                    .placeholder(R.drawable.img_scard_default)
                    .error(R.drawable.img_scard_default)
                 .into(viewHolder.productImage);

            viewHolder.productName.setText(data.getProductName());
            viewHolder.subtitle.setText(data.getShortName());
            viewHolder.priceText.setText(String.format("$%s", data.getPrice()));

            boolean stockOut = data.getQuantity().equals("0");
            viewHolder.soldOutImage.setVisibility(stockOut ? View.VISIBLE : View.GONE);

            viewHolder.originPrice.setText(String.format("$%s", data.getOriginPrice()));

            // Origin price strike line
            Paint paint = viewHolder.originPrice.getPaint();
            paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            paint.setAntiAlias(true);

            ArrayList<String> featureTag = data.getFeatureTag();

            if (featureTag != null) {
                ArrayList<TextView> tags = new ArrayList<>();
                tags.add(viewHolder.firstTag);
                tags.add(viewHolder.secondTag);
                tags.add(viewHolder.thirdTag);

                // 根據總標籤數量安排 tag 顯示
                for (int i = 0; i < tags.size(); i++) {
                    tags.get(i).setVisibility(featureTag.size() - 1 < i ? View.GONE : View.VISIBLE);

                    if (i < featureTag.size()) {
                        tags.get(i).setText(String.format("★ %s", data.getFeatureTag().get(i)));
                    }
                }

                // Card tags carry a star prefix; the more marker appears only when there are over
                // three tags, so four tags show three starred tags plus the marker.
                viewHolder.moreTag.setVisibility(featureTag.size() > tags.size() ? View.VISIBLE : View.GONE);
            }

            // Tapping anywhere on the card opens the card-style detail screen.
            viewHolder.itemView.setOnClickListener(vv -> openProductCard(data, viewHolder, vv));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than product or card inflates the tile layout.
        if (viewType == VIEW_TYPE_PRODUCT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_detail_multi_item, parent, false);
            return new ProductViewHolder(view);

        } else if (viewType == VIEW_TYPE_CARD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_detail_card_multi_item, parent, false);
            return new CardViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_detail_more_item, parent, false);
            return new MoreViewHolder(view);
        }
    }

    /**
     * When a compact item comes on screen, finds its position by identity among the first
     * getItemCount products, then schedules a delayed impression event and a timed ProductEvent
     * for that position. Returns without scheduling when the tag matches no product, including a
     * null tag.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ProductViewHolder) {
            final AllItemData data = (AllItemData) ((ProductViewHolder) holder).root.getTag();

            int position = -1;

            for (int i = 0; i < getItemCount(); i++) {
                if (data != products.get(i)) continue;
                position = i;
                break;
            }

            if (position == -1) return;

            DelayedEventScheduler.getInstance(activity).schedule(data, activity.getString(R.string.ga_impression_store_list), position, null);
            ProductImpressionTracker.getInstance(activity).schedule(new ProductEvent(activity, data, "店家內頁", String.valueOf(position)), position);
        }
    }

    /**
     * Mirrors onViewAttachedToWindow: finds the same position, then cancels the delayed event by
     * data and the impression timer by position that attaching scheduled.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ProductViewHolder) {
            final AllItemData data = (AllItemData) ((ProductViewHolder) holder).root.getTag();

            int position = -1;

            for (int i = 0; i < getItemCount(); i++) {
                if (data != products.get(i)) continue;
                position = i;
                break;
            }

            if (position == -1) return;

            DelayedEventScheduler.getInstance(activity).cancel(data);
            ProductImpressionTracker.getInstance(activity).cancelTimer(position);
        }
    }

    /**
     * Drops the holder from boundHolders so the favourite receiver stops updating a view that may
     * be rebound to another product.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        boundHolders.remove(holder);
    }

    /* ========================================
     * Helpers
     *
     ========================================*/
    private void openProductCard(AllItemData data, CardViewHolder viewHolder, View view) {
        // Logs the click, then opens the card detail screen with the product id and the shown
        // bitmap wrapped in an ImageBinder; the shared-element name "vip" ties productImage to the
        // matching view on the next screen.
        EventTracker.logProductClick("店家頁_點擊商品", data);
        Bundle extras = new Bundle();

        extras.putString("product_id", data.getContentId());

        // The image view's drawable is cast to BitmapDrawable, so this step expects a bitmap
        // drawable to be displayed at tap time.
        Bitmap bitmap = ((BitmapDrawable) viewHolder.productImage.getDrawable()).getBitmap();
        IBinder imageBitmap = new ImageBinder(bitmap);
        extras.putBinder("image_bitmap", imageBitmap);

        Intent detailIntent = new Intent(activity, ProductDetailCardActivity.class);

        detailIntent.putExtras(extras);

        ActivityOptionsCompat transition = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, viewHolder.productImage, "vip");
        activity.startActivity(detailIntent, transition.toBundle());
    }

    /**
     * Same flow as openProductCard for the compact item: the id goes under extra_product_id
     * instead of product_id, the target is ProductDetailActivity and the transition name is
     * "detail".
     */
    private void openProductDetail(AllItemData data, ProductViewHolder viewHolder, View view) {
        EventTracker.logProductClick("店家頁_點擊商品", data);

        Bundle extras = new Bundle();

        extras.putString("extra_product_id", data.getContentId());
        Bitmap bitmap = ((BitmapDrawable)viewHolder.productImage.getDrawable()).getBitmap();
        IBinder imageBitmap = new ImageBinder(bitmap);
        extras.putBinder("image_bitmap", imageBitmap);

        Intent detailIntent = new Intent(activity, ProductDetailActivity.class);

        detailIntent.putExtras(extras);

        ActivityOptionsCompat transition = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, viewHolder.productImage, "detail");
        activity.startActivity(detailIntent, transition.toBundle());
    }

    /**
     * Draws the restock reminder button: gray with the will-remind text and no bell for a
     * favourite product, squash-coloured with the bell and the remind-me text otherwise.
     */
    private void updateArrivalButton(ProductViewHolder holder, Boolean favorite) {
        if (favorite) {
            holder.arriveButtonHolder.setImageResource(R.drawable.bg_gray243_radius_3);
            holder.arrivedBellImage.setVisibility(View.GONE);
            holder.arrivedText.setText(activity.getString(R.string.btn_will_remind));
            holder.arrivedText.setTextColor(Color.GRAY);

        } else {
            holder.arriveButtonHolder.setImageResource(R.drawable.bg_squash_radius_2);
            holder.arrivedBellImage.setVisibility(View.VISIBLE);
            holder.arrivedText.setText(activity.getString(R.string.btn_remind_me));
            holder.arrivedText.setTextColor(Color.WHITE);
        }
    }

    private void updateFavoriteIcon(ImageView favoriteIcon, boolean favorite) {
        favoriteIcon.setImageResource(favorite ? R.drawable.btn_grid_love_yellow : R.drawable.ic_no_save_icon);
    }

    /**
     * Builds the listener used by FavoriteCallback: it reports the product id, re-reads the
     * favourite state on each call, and redraws this holder's heart.
     */
    private FavoriteCallback.FavoriteListener createFavoriteCallback(AllItemData data, ProductViewHolder viewHolder) {
        return new FavoriteCallback.FavoriteListener () {
            @Override
            public String getId() {
                return data.getContentId();
            }

            @Override
            public boolean isFavorite() {
                return StoreDetailAdapter.this.isFavorite(data);
            }

            @Override
            public void setFavorite(boolean favorite) {
                updateFavoriteIcon(viewHolder.favoriteIcon, favorite);
            }
        };
    }

    /**
     * Shows gift lines and sets the cell height, then trims other rows to make room. distanceText
     * and distance_parameter are reset first, so a recycled holder starts from the default state.
     */
    private void bindGiftInfo(ProductViewHolder mViewHolder, AllItemData data, int position) {
        ArrayList<GiftProduct> giftProducts = data.getGiftProduct();

        mViewHolder.distanceText.setVisibility(View.INVISIBLE);
        mViewHolder.itemView.findViewById(R.id.distance_parameter).setVisibility(View.VISIBLE);

        if (giftProducts != null) {
            mViewHolder.giftView.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.giftView.setVisibility(View.GONE);
        }

        ViewGroup.LayoutParams params = mViewHolder.cardView.getLayoutParams();
        params.height =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, enlargedFlags[position] ? 246 : 232, activity.getResources().getDisplayMetrics());
        mViewHolder.cardView.setLayoutParams(params);

        if (giftProducts != null) {
            ArrayList<TextView> giftTags = new ArrayList<>();
            giftTags.add(mViewHolder.firstGift);
            giftTags.add(mViewHolder.secondGift);
            giftTags.add(mViewHolder.giftMore);

            // The first two views get gift name and count; the third only turns visible as a more
            // marker, with its text unchanged. Example: three gifts show both names plus the
            // marker; one gift shows only the first name.
            for (int i = 0; i < giftTags.size(); i++) {
                giftTags.get(i).setVisibility(giftProducts.size() - 1 < i ? View.GONE : View.VISIBLE);
                if (i < giftProducts.size() && i < 2) {
                    giftTags.get(i).setText(String.format(activity.getResources().getString(R.string.text_gift_name_and_count), giftProducts.get(i).getGiftName(),
                             giftProducts.get(i).getCount()));
                }
            }

            // With the reminder showing, tags are hidden and, for two or more gifts, the distance
            // row too; without it, tags are hidden only when two or more gifts need the space.
            if (mViewHolder.arrivedLayout.getVisibility() == View.VISIBLE) {
                mViewHolder.featureTagLayout.setVisibility(View.GONE);

                if (giftProducts.size() > 1) {
                    mViewHolder.distanceText.setVisibility(View.GONE);
                    mViewHolder.itemView.findViewById(R.id.distance_parameter).setVisibility(View.INVISIBLE);
                }

            } else {
                if (giftProducts.size() > 1) {
                    mViewHolder.featureTagLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Restores the rows hidden by showArrivalNotice; a tag layout left INVISIBLE by
     * onBindViewHolder means the product has no tags and stays that way.
     */
    private void hideArrivalNotice(ProductViewHolder viewHolder) {
        viewHolder.arrivedLayout.setVisibility(View.GONE);

        if (viewHolder.featureTagLayout.getVisibility() != View.INVISIBLE) {
            viewHolder.featureTagLayout.setVisibility(View.VISIBLE);
        }

        viewHolder.scoreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the reminder button and hides the tag row unless it is INVISIBLE. The score row is
     * hidden while a rebate is shown, and shown when the rebate is GONE.
     */
    private void showArrivalNotice(ProductViewHolder viewHolder) {
        viewHolder.arrivedLayout.setVisibility(View.VISIBLE);

        if (viewHolder.featureTagLayout.getVisibility() != View.INVISIBLE) {
            viewHolder.featureTagLayout.setVisibility(View.GONE);
        }

        if (viewHolder.rebateLayout.getVisibility() != View.GONE) {
            viewHolder.scoreLayout.setVisibility(View.GONE);
        } else {
            viewHolder.scoreLayout.setVisibility(View.VISIBLE);
        }

        // Tapping the reminder runs the heart's handler, so it adds or removes the favourite and
        // redraws both controls.
        viewHolder.arrivedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.favoriteLayout.callOnClick();
            }
        });
    }
}

/*
 * Feeds a product list to a RecyclerView, optionally preceded by a banner row. A non-empty keyword
 * turns the banner on: the constructor requests a banner for it, getItemCount adds one row,
 * getItemViewType marks position 0 as the banner, and getProduct shifts positions down by one to
 * index the product list. BannerResponseHandler stores the first banner returned and rebinds
 * position 0. Each product bind resets every view it may change, so recycled rows keep no earlier
 * state. A tap opens one of two detail screens, chosen by whether the product's display type is
 * "2".
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.ProductDetailActivity;
import com.teltatro.alley.ProductDetailCardActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Banner;
import com.teltatro.alley.data.BannerResponse;
import com.teltatro.alley.data.GiftProduct;
import com.teltatro.alley.data.ImageBinder;
import com.teltatro.alley.data.ListProduct;

import util.CallerTag;
import util.Logger;

import analytics.EventTracker;
import api.AlleyApi;
import app.callback.ResponseHandler;
import app.checkout.NumberUtils;
import json.JsonParser;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ProductListAdapter";

    /**
     * View-type ids only need to differ from each other. onCreateViewHolder treats every value
     * other than the banner id as a product row.
     */
    private final int bannerViewType = 0x2;
    private final int productViewType = 0x0;
    /**
     * Starts empty so appendProducts works before setProducts; setProducts replaces it with the
     * caller's list.
     */
    private ArrayList<ListProduct> products = new ArrayList<>();
    private BaseActivity activity;
    /**
     * Fixed at construction. Empty or null means no banner row and no banner request.
     */
    private String keyword;

    /**
     * 1 when the four-argument constructor is called directly, even with a null keyword. 0 through
     * the three-argument constructor, which delegates and then overwrites the 1. openProductDetail
     * uses it to pick the event label.
     */
    private int initialized = 0;
    /**
     * Null until a banner response succeeds; until then the banner row binds without loading an
     * image.
     */
    private Banner banner;

    /**
     * Builds a list without a banner: the keyword passed on is null, so no banner request is made.
     */
    public ProductListAdapter(BaseActivity activity, String eventQuery, String activityIndex) {
        this(activity, null, eventQuery, activityIndex);
        // Runs after the delegated constructor has set 1, so this constructor always leaves 0.
        this.initialized = 0;
    }

    public ProductListAdapter(BaseActivity activity, String keyword, String eventQuery, String activityIndex) {
        this.activity = activity;
        this.keyword = keyword;

        if (hasKeyword()) {
            // The result comes back through BannerResponseHandler rather than as a return value.
            AlleyApi.getInstance().getBanner(this.keyword, new BannerResponseHandler());
        }

        this.initialized = 1;
    }

    private ListProduct getProduct(int position) {
        // With a keyword the banner takes position 0
        if (hasKeyword()) {
            // So adapter position 3 reads product 2.
            position -= 1;

            return products.get(position);
        }

        return products.get(position);
    }

    private boolean hasKeyword() {
        return !TextUtils.isEmpty(keyword);
    }

    /**
     * Both branches pass the bitmap currently shown in the row as an ImageBinder, and start the
     * detail screen with the row image as a shared element. They differ in target activity, in the
     * extra key for the product id, and in the transition name ("vip" or "detail").
     */
    private void openProductDetail(final ListProduct product, final ProductViewHolder productHolder, View v) {
        String eventPageType = "搜尋結果頁_點擊商品";
        boolean isVip = "2".equals(product.getDisplayType());

        if (isVip) {
            Bitmap bitmap = ((BitmapDrawable) productHolder.productImage.getDrawable()).getBitmap();
            Bundle bundle = new Bundle();
            bundle.putString("product_id", product.getProductId());
            bundle.putBinder("image_bitmap", new ImageBinder(bitmap));
            Intent intent = new Intent(activity, ProductDetailCardActivity.class);
            intent.putExtras(bundle);
            ActivityOptionsCompat transition = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                    productHolder.productImage, "vip");
            activity.startActivity(intent, transition.toBundle());
            // Keeps the default label for adapters built with the three-argument constructor and
            // switches to the other label otherwise. The click is logged only after the screen has
            // been started.
            eventPageType = initialized == 0 ? eventPageType : "懶人包_點擊商品";
        } else {
            Bitmap bitmap = ((BitmapDrawable) productHolder.productImage.getDrawable()).getBitmap();
            Bundle bundle = new Bundle();
            bundle.putString("extra_product_id", product.getProductId());
            bundle.putBinder("image_bitmap", new ImageBinder(bitmap));
            Intent intent = new Intent(activity, ProductDetailActivity.class);
            intent.putExtras(bundle);
            ActivityOptionsCompat transition = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                    productHolder.productImage, "detail");
            activity.startActivity(intent, transition.toBundle());
            eventPageType = initialized == 0 ? eventPageType : "懶人包_點擊商品";

        }

        EventTracker.logListProductClick(eventPageType, product);
    }

    public void appendProducts(ArrayList<ListProduct> newProducts) {
        // Read before addAll, so it is the index of the first appended item. With 10 existing and
        // 5 new items and no keyword the call gets 10 and 5.
        int lastIndex = products.size();
        products.addAll(newProducts);

        // With a keyword the inserted range starts one later, after the banner: 10 existing and 5
        // new items give 11 and 5.
        notifyItemRangeInserted(hasKeyword() ? lastIndex + 1 : lastIndex, newProducts.size());
    }

    public int getProductCount() {
        return products.size();
    }

    /**
     * Keeps the passed list itself rather than a copy, and rebinds everything since both size and
     * order may change.
     */
    public void setProducts(ArrayList<ListProduct> productList) {
        this.products = productList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (hasKeyword()) {
            return products.size() + 1;
        }

        return products.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 with a keyword is a banner; without a keyword every position is a
        // product.
        if (hasKeyword() && position == 0) {
            return bannerViewType;
        }

        return productViewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Logger.info(TAG, CallerTag.get() + holder.hashCode() + "position : " + position);
        Logger.info(TAG, CallerTag.get() + holder + "position : " + position);

        if (holder instanceof ProductViewHolder) {
            final ListProduct product = getProduct(position);
            final ProductViewHolder productHolder = (ProductViewHolder) holder;
            final boolean isVip = "2".equals(product.getDisplayType());

            productHolder.productName.setText(product.getProductName());
            productHolder.storeName.setText(product.getStoreName());
            // Score is a decimal string, and the same value drives the star bar, the score text
            // and the zero check further down.
            productHolder.ratingBar.setRating(Float.parseFloat(product.getScore()));

            // A rebate of null, "0" or "0.0" hides the rebate block. Otherwise the percent comes
            // from getRebatePercent, a fraction floored to a whole percent, so "0.25" shows 25.
            if ((product.getRebatePoint() != null)
                    && (!product.getRebatePoint().equals("0"))
                    && (!product.getRebatePoint().equals("0.0"))) {
                productHolder.rebateLayout.setVisibility(View.VISIBLE);
                DecimalFormat decimalFormat = new DecimalFormat();
                productHolder.rebatePercent.setText(decimalFormat.format(Math.floor(Float.parseFloat(product.getRebatePercent()) * 100)));
            } else {
                // Resets both the text and the visibility so a recycled row shows no earlier
                // rebate.
                productHolder.rebatePercent.setText("");
                productHolder.rebateLayout.setVisibility(View.GONE);
            }

            Glide.with(activity)
                    .load(product.getMediumImage())
                    .placeholder(R.drawable.product_list_noitems)
                    .error(R.drawable.product_list_noitems)
                    .into(productHolder.productImage);

            productHolder.originPrice.setText("$" + product.getOriginPrice());
            productHolder.salePrice.setText(product.getSalePrice());
            // Red coupon icon when the profit id is "0" or the type is "NP", green otherwise.
            productHolder.profitTag.setImageResource(product.getProfitId().equals("0") || product.getType().equals("NP") ? R.drawable.ic_coupon_red: R.drawable.ic_coupon_green);

            Paint paint = productHolder.originPrice.getPaint();

            // setFlags replaces all paint flags with strike-through, so anti-aliasing is turned
            // back on right after.
            paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            paint.setAntiAlias(true);

            // Sums the counts from space-separated level=count pairs, so "5=3 4=2" gives 5.
            // Entries without a count part are skipped, and an empty string gives 0.
            String[] values = product.getScoreLevelValues().split(" ");
            int peopleCount = 0;

            for (int i = 0; i < values.length; i += 1) {
                String[] myScoreLevelValue = values[i].split("=");
                if (myScoreLevelValue.length > 1) {
                    peopleCount += Integer.valueOf(myScoreLevelValue[1]);
                }
            }

            productHolder.peopleCount.setText(String.format("(%d)", peopleCount));

            int textColor = 0;

            // Exactly zero remaining shows the sold-out label in gray, with VIP products using the
            // already-bought text instead. Any other value hides the label and uses the squash
            // color.
            if (product.getRemainingQuantity() == 0) {
                textColor = activity.getResources().getColor(android.R.color.darker_gray);
                productHolder.soldOutText.setVisibility(View.VISIBLE);

                if (isVip)
                    productHolder.soldOutText.setText(activity.getString(R.string.text_already_buy));
                else productHolder.soldOutText.setText(activity.getString(R.string.text_sold_out));
            } else {
                textColor = activity.getResources().getColor(R.color.squash);
                productHolder.soldOutText.setVisibility(View.GONE);
            }

            productHolder.priceSymbol.setTextColor(textColor);
            productHolder.salePrice.setTextColor(textColor);

            // The lambda captures this bind's product and holder, so each rebind replaces the
            // listener with one for the current product.
            productHolder.contentView.setOnClickListener(v -> openProductDetail(product, productHolder, v));

            // Only the exact string "0" counts as unscored. Other values are formatted with "#.0",
            // so "4" shows 4.0 and "4.56" shows 4.6.
            if (product.getScore().equals("0")) {
                productHolder.scoreText.setText(activity.getString(R.string.text_no_score));
                productHolder.starImage.setVisibility(View.INVISIBLE);
            } else {
                productHolder.scoreText.setText(new DecimalFormat("#.0").format(Float.parseFloat(product.getScore())));
                productHolder.starImage.setVisibility(View.VISIBLE);
            }

            // Without an attention text, the row falls back to the click count in the localized
            // template.
            if (product.getAttention() == null) {
                productHolder.attentionText.setText(String.format(activity.getString(R.string.text_click_count), String.valueOf(product.getClick())));
            } else {
                productHolder.attentionText.setText(product.getAttention());
            }

            // One decimal place: a distance of "3.456" shows 3.5.
            productHolder.distanceText.setText(new DecimalFormat("0.0").format(Float.parseFloat(product.getDistance())));

            // Sale over origin price as a rounded percent: 80 and 100 give "80", and 75 and 100
            // give "75".
            int univPrice = NumberUtils.parseInt(product.getSalePrice());
            int originPrice = NumberUtils.parseInt(product.getOriginPrice());
            String discount = String.valueOf((int) Math.round(((univPrice / (double) originPrice) * 100)));

            // Shown first so that a recycled row hidden for an earlier product becomes visible
            // again.
            productHolder.discountLayout.setVisibility(View.VISIBLE);

            // A full price hides the block but keeps its space (INVISIBLE). Any other string
            // containing a zero is cut to its first digit, so "80" becomes "8" while "75" stays.
            if (discount.equals("100")) {
                productHolder.discountLayout.setVisibility(View.INVISIBLE);
            } else if (discount.contains("0")) {
                discount = discount.substring(0, 1);
            }

            productHolder.discountText.setText(discount);

            ArrayList<GiftProduct> gifts = product.getGiftProduct();

            // View i shows only when there are more than i gifts, and only the first two views get
            // text; the third keeps its layout text. One gift shows one view, while an empty list
            // hides all three but keeps the gift area. The featureTagLayout hidden here gets its
            // final visibility from the feature tags further down.
            if (gifts != null) {
                productHolder.giftView.setVisibility(View.VISIBLE);
                productHolder.featureTagLayout.setVisibility(View.GONE);
                ArrayList<TextView> giftTagViews = new ArrayList<>();

                giftTagViews.add(productHolder.firstGift);
                giftTagViews.add(productHolder.secondGift);
                giftTagViews.add(productHolder.giftMore);

                for (int i = 0; i < giftTagViews.size(); i += 1) {
                    giftTagViews.get(i).setVisibility((gifts.size() - 1) < i ? View.GONE : View.VISIBLE);
                    if (i < gifts.size() && i < 2)
                        giftTagViews.get(i).setText(String.format(activity.getResources().getString(R.string.text_gift_name_and_count), gifts.get(i).getGiftName(), gifts.get(i).getCount()));
                }
            } else {
                productHolder.giftView.setVisibility(View.GONE);
            }

            // VIP rows swap the general layout, discount and profit tag for the card layout, card
            // discount and VIP icon. Every view gets an explicit state, so a recycled row always
            // shows the current mode.
            productHolder.centerLayout.setVisibility(isVip ? View.GONE : View.VISIBLE);
            productHolder.generalDiscount.setVisibility(isVip ? View.GONE : View.VISIBLE);
            productHolder.profitTag.setVisibility(isVip ? View.GONE : View.VISIBLE);
            productHolder.vipCardLayout.setVisibility(isVip ? View.VISIBLE : View.GONE);
            productHolder.cardDiscount.setVisibility(isVip ? View.VISIBLE : View.GONE);
            productHolder.vipIcon.setVisibility(isVip ? View.VISIBLE : View.GONE);
            productHolder.cardTitle.setText(product.getProductName());
            productHolder.cardSubtitle.setText(product.getShortName());

            ArrayList<String> featureTags = product.getFeatureTag();

            // INVISIBLE rather than GONE keeps the tag row's space when a product has no tags.
            productHolder.featureTagLayout.setVisibility(featureTags == null ? View.INVISIBLE : View.VISIBLE);

            ArrayList<TextView> tagViews = new ArrayList<>();

            // VIP rows fill only the first two card tags and leave the third view's layout text,
            // while regular rows fill all three tag views. In both cases view i is hidden when
            // there are i or fewer tags, and a list with more than three tags shows only three.
            if (featureTags != null) {
                if (isVip) {
                    tagViews.add(productHolder.cardFirstTag);
                    tagViews.add(productHolder.cardSecondTag);
                    tagViews.add(productHolder.cardMore);

                    for (int i = 0; i < tagViews.size(); i += 1) {
                        tagViews.get(i).setVisibility((featureTags.size() - 1) < i ? View.GONE : View.VISIBLE);
                        if (i < featureTags.size() && i < 2)
                            tagViews.get(i).setText(String.format(" %s ", product.getFeatureTag().get(i)));
                    }
                } else {
                    tagViews.add(productHolder.firstTag);
                    tagViews.add(productHolder.secondTag);
                    tagViews.add(productHolder.thirdTag);

                    for (int i = 0; i < tagViews.size(); i += 1) {
                        tagViews.get(i).setVisibility((featureTags.size() - 1) < i ? View.GONE : View.VISIBLE);
                        if (i < featureTags.size())
                            tagViews.get(i).setText(String.format(" %s ", product.getFeatureTag().get(i)));
                    }
                }
            }

            // Sent on every bind of a product row, including when a recycled row scrolls back into
            // view.
            AlleyApi.getInstance().sendMotionListItem(product.getProductId());
        } else if (holder instanceof BannerViewHolder) {
            BannerViewHolder bannerViewHolder = ((BannerViewHolder) holder);

            // Before the response arrives nothing is loaded, so the banner view keeps what its
            // layout or an earlier bind gave it.
            if (banner != null) {
                String url = banner.getIcon();

                Glide.with(activity)
                        .load(url)
                        .centerCrop()
                        .placeholder(R.drawable.topic_banner_default)
                        .error(R.drawable.topic_banner_default)
                        .into(bannerViewHolder.bannerImage);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RecyclerView.ViewHolder viewHolder = null;

        // Only the banner id gets the banner layout; any other type falls through to the product
        // layout.
        if (viewType == bannerViewType) {
            View view = layoutInflater.inflate(R.layout.product_filter_list_banner_item, parent, false);
            viewHolder = new BannerViewHolder(view);
        } else {
            View view = layoutInflater.inflate(R.layout.product_item, parent, false);
            viewHolder = new ProductViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Holds every view the bind touches. They are looked up once here and reused across binds.
     */
    private class ProductViewHolder extends RecyclerView.ViewHolder {
        private ImageView productImage;
        private TextView storeName;
        private TextView productName;
        private TextView originPrice;
        private TextView priceSymbol;
        private TextView salePrice;
        private RatingBar ratingBar;
        private TextView peopleCount;
        private TextView soldOutText;
        private View contentView;
        private ImageView profitTag;

        public LinearLayout rebateLayout;
        public TextView rebatePercent;

        LinearLayout featureTagLayout;
        TextView firstTag;
        TextView secondTag;
        TextView thirdTag;

        LinearLayout scoreLayout;
        TextView scoreText;
        ImageView starImage;
        TextView attentionText;
        TextView distanceText;

        TextView discountText;
        LinearLayout discountLayout;

        View giftView;
        TextView firstGift;
        TextView secondGift;
        TextView giftMore;

        View centerLayout;
        View generalDiscount;

        View vipCardLayout;
        View cardDiscount;

        TextView cardTitle;
        TextView cardSubtitle;
        TextView cardFirstTag;
        TextView cardSecondTag;
        TextView cardMore;
        ImageView vipIcon;

        ProductViewHolder(View itemView) {
            super(itemView);

            this.storeName = itemView.findViewById(R.id.store_name);
            this.productName = itemView.findViewById(R.id.product_name);
            this.productImage = itemView.findViewById(R.id.productImageView);
            this.originPrice = itemView.findViewById(R.id.origin_price);
            this.priceSymbol = itemView.findViewById(R.id.price_symbol);
            this.salePrice = itemView.findViewById(R.id.sale_price);
            this.ratingBar = itemView.findViewById(R.id.have_rating_item);
            this.peopleCount = itemView.findViewById(R.id.people_count);
            this.soldOutText = itemView.findViewById(R.id.sold_out_text);
            this.contentView = itemView.findViewById(R.id.content_view);
            this.rebatePercent = itemView.findViewById(R.id.rebate_percent);
            this.rebateLayout = itemView.findViewById(R.id.rebate_layout);
            this.profitTag = itemView.findViewById(R.id.profit_tag_image);
            this.featureTagLayout = itemView.findViewById(R.id.feature_tag_layout);
            this.firstTag = itemView.findViewById(R.id.first_tag);
            this.secondTag = itemView.findViewById(R.id.second_tag);
            this.thirdTag = itemView.findViewById(R.id.third_tag);

            this.scoreLayout = itemView.findViewById(R.id.score_layout);
            this.scoreText = itemView.findViewById(R.id.score_text);
            this.starImage = itemView.findViewById(R.id.star_image);
            this.attentionText = itemView.findViewById(R.id.attention_text);
            this.distanceText = itemView.findViewById(R.id.distance_text);

            this.discountText = itemView.findViewById(R.id.discount_text);
            this.discountLayout = itemView.findViewById(R.id.discount_layout);

            this.giftView = itemView.findViewById(R.id.gift_view);
            this.firstGift = itemView.findViewById(R.id.first_gift);
            this.secondGift = itemView.findViewById(R.id.second_gift);
            this.giftMore = itemView.findViewById(R.id.gift_more);

            this.centerLayout = itemView.findViewById(R.id.center_layout);
            this.generalDiscount = itemView.findViewById(R.id.general_discount);

            this.vipCardLayout = itemView.findViewById(R.id.vip_card_layout);
            this.cardDiscount = itemView.findViewById(R.id.card_discount);

            this.cardTitle = itemView.findViewById(R.id.card_title);
            this.cardSubtitle = itemView.findViewById(R.id.card_subtitle);
            this.cardFirstTag = itemView.findViewById(R.id.card_first_tag);
            this.cardSecondTag = itemView.findViewById(R.id.card_second_tag);
            this.cardMore = itemView.findViewById(R.id.card_more);
            this.vipIcon = itemView.findViewById(R.id.vip_icon);
        }
    }

    private class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView bannerImage;
        LinearLayout imageLayout;

        BannerViewHolder(View itemView) {
            super(itemView);

            this.bannerImage = itemView.findViewById(R.id.banner_image);
            this.imageLayout = itemView.findViewById(R.id.image_layout);
        }
    }

    /**
     * Handles the banner response for the keyword given at construction.
     */
    private class BannerResponseHandler extends ResponseHandler {
        @Override
        public void onSuccess2(String result) {
            Logger.debug(TAG, "BannerResponseHandler result = " + result);
            BannerResponse bannerResponse = new JsonParser().fromJson(result, BannerResponse.class);

            // Status must be the string "200" and the item list non-empty, and only the first item
            // is used. Otherwise the banner stays as it was and nothing is rebound.
            if (bannerResponse.getStatus().equals("200") && bannerResponse.getItems() != null && bannerResponse.getItems().size() > 0 ) {
                banner = bannerResponse.getItems().get(0);
                // Rebinds only the banner row, which is always position 0 when a keyword is set.
                notifyItemChanged(0);
            }
        }
    }
}

/*
 * Lists recommended products in a RecyclerView, one layout per row, and opens a product's detail
 * page on tap. setProducts replaces the list and refreshes everything. RecommendViewHolder.bind
 * reads its product from that list at bind time and switches between a sold-out view and a full
 * view with rating, gifts or feature tags, and prices and rebate. Views that some products hide
 * are reset on every bind, so a recycled row never keeps another product's state.
 */
package adapter;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.checkout.NumberUtils;
import app.checkout.ValueFormat;

import com.bumptech.glide.Glide;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.ProductDetailActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.GiftProduct;
import com.teltatro.alley.data.ListProduct;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private BaseActivity activity;
    /**
     * Initialised to an empty list so getItemCount works before setProducts; the list passed in
     * later is held as given.
     */
    private ArrayList<ListProduct> products = new ArrayList<>();

    public RecommendAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    public void setProducts(ArrayList<ListProduct> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecommendViewHolder) {
            ((RecommendViewHolder) holder).bind();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only one view type exists, so every row uses the same recommend layout.
        return new RecommendViewHolder(activity.getLayoutInflater().inflate(R.layout.product_recommend_item, parent, false));
    }

    private class RecommendViewHolder extends RecyclerView.ViewHolder {

        /**
         * Created once per holder; openDetail reads the holder's current position when the click
         * happens, so the listener stays right after recycling.
         */
        private View.OnClickListener clickListener = this::openDetail;
        private ImageView productImage;
        private TextView storeName;
        private TextView productName;
        private View soldOutLayout;
        private View ratingLayout;
        private TextView ratingScore;
        private RatingBar ratingBar;
        private TextView ratingTag;
        private View productLayout;
        private View giftLayout;
        private TextView giftContent;
        private TextView featureTag;
        private TextView salePrice;
        private TextView originPrice;
        private TextView discount;
        private TextView rebateText;
        private TextView totalDiscount;

        RecommendViewHolder(View itemView) {
            super(itemView);

            productImage = itemView.findViewById(R.id.productImageView);
            storeName = itemView.findViewById(R.id.store_name);
            productName = itemView.findViewById(R.id.product_name);
            soldOutLayout = itemView.findViewById(R.id.sold_out_layout);
            ratingLayout = itemView.findViewById(R.id.rating_layout);
            ratingScore = itemView.findViewById(R.id.rating_score);
            ratingBar = itemView.findViewById(R.id.rating_item);
            ratingTag = itemView.findViewById(R.id.rating_tag);
            productLayout = itemView.findViewById(R.id.product_layout);
            giftLayout = itemView.findViewById(R.id.gift_layout);
            giftContent = itemView.findViewById(R.id.gift_content);
            featureTag = itemView.findViewById(R.id.feature_tag);
            salePrice = itemView.findViewById(R.id.sale_price);
            originPrice = itemView.findViewById(R.id.origin_price);
            discount = itemView.findViewById(R.id.discount);
            rebateText = itemView.findViewById(R.id.rebate_text);
            totalDiscount = itemView.findViewById(R.id.total_discount);
        }

        private void bind() {
            ListProduct product = products.get(getAdapterPosition());
            itemView.setOnClickListener(clickListener);

            // Use the vertical image only when it has a known image extension.
            String lowerImage = product.getVerticalMediumImage().toLowerCase();
            String image = product.getVerticalMediumImage();
            // The extension check is case-insensitive through lowerImage; for example "A.JPG"
            // passes, while a URL with no listed extension falls back to the medium image.
            if (!(lowerImage.endsWith(".jpg") || lowerImage.endsWith(".png") || lowerImage.endsWith(".gif") || lowerImage.endsWith(".webp"))) {
                image = product.getMediumImage();
            }
            // Sold-out products always use the medium image, whatever the vertical image is.
            image = product.getRemainingQuantity() == 0 ? product.getMediumImage() : image;
            Glide.with(activity)
                    .load(image).into(productImage);

            storeName.setText(product.getStoreName());

            productName.setText(product.getProductName());

            // A sold-out product shows only the sold-out block; rating, gifts, prices and rebate
            // are hidden, and their text is left as the previous bind set it.
            if (product.getRemainingQuantity() == 0) {
                soldOutLayout.setVisibility(View.VISIBLE);
                ratingLayout.setVisibility(View.GONE);
                productLayout.setVisibility(View.GONE);

            } else {
                soldOutLayout.setVisibility(View.GONE);
                ratingLayout.setVisibility(View.VISIBLE);
                productLayout.setVisibility(View.VISIBLE);

                // The "#.0" pattern always gives one decimal and drops a zero integer part: score
                // "4" gives "4.0", and "0.5" gives ".5".
                ratingScore.setText(new DecimalFormat("#.0").format(Float.parseFloat(product.getScore())));
                ratingBar.setRating(Float.parseFloat(product.getScore()));

                ArrayList<GiftProduct> gifts = product.getGiftProduct();
                // Both are hidden first because holders are recycled. Gifts take precedence, and
                // feature tags show only when there are no gifts.
                featureTag.setVisibility(View.GONE);
                giftLayout.setVisibility(View.GONE);
                if (gifts != null && !gifts.isEmpty()) {
                    giftLayout.setVisibility(View.VISIBLE);
                    // Each gift becomes one line starting with "・", with lines joined by newlines
                    // and no trailing newline; for example, two gifts give "・A x1\n・B x2" in the
                    // format of the string resource.
                    StringBuilder giftBuilder = new StringBuilder();
                    for (GiftProduct gift : gifts) {
                        if (giftBuilder.length() != 0) {
                            giftBuilder.append("\n");
                        }
                        giftBuilder.append("・");
                        String giftString = activity.getResources().getString(R.string.text_gift_name_and_count);
                        giftString = String.format(giftString, gift.getGiftName(), gift.getCount());
                        giftBuilder.append(giftString);
                    }
                    giftContent.setText(giftBuilder);
                } else if (product.getFeatureTag() != null) {
                    featureTag.setVisibility(View.VISIBLE);
                    StringBuilder featureBuilder = new StringBuilder();
                    for (String feature : product.getFeatureTag()) {
                        if (featureBuilder.length() != 0) {
                            featureBuilder.append("\n");
                        }
                        featureBuilder.append("・");
                        featureBuilder.append(feature);
                    }
                    featureTag.setText(featureBuilder);
                }

                String salePriceText = String.format(activity.getString(R.string.text_recommend_sale_price), product.getSalePrice());
                salePrice.setText(salePriceText);
                originPrice.setText(String.format(activity.getString(R.string.text_money_text), product.getOriginPrice()));
                Paint paint = originPrice.getPaint();
                // setFlags replaces all paint flags with strike-through alone, so anti-aliasing is
                // switched back on in the next line.
                paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                paint.setAntiAlias(true);
                discount.setText(String.format(activity.getString(R.string.text_discount_format), String.valueOf(product.getSalePriceDiscount())));
                // The discount text is set even when it is 0, but a zero discount is hidden.
                discount.setVisibility(product.getSalePriceDiscount() == 0 ? View.GONE : View.VISIBLE);
                // Both rebate views are hidden first, and shown again only when the rebate point
                // string parses to more than 0.
                rebateText.setVisibility(View.GONE);
                totalDiscount.setVisibility(View.GONE);
                if (product.getRebatePoint() != null && NumberUtils.parseInt(product.getRebatePoint()) > 0) {
                    rebateText.setVisibility(View.VISIBLE);
                    totalDiscount.setVisibility(View.VISIBLE);
                    // The rebate percent is formatted by ValueFormat.formatPercent before it goes
                    // into the rebate string, together with the raw point value.
                    String feedback = ValueFormat.formatPercent(product.getRebatePercent());
                    rebateText.setText(String.format(activity.getString(R.string.text_recommend_rebate_format), feedback, product.getRebatePoint()));
                    totalDiscount.setText(String.format(activity.getString(R.string.text_recommend_total_discount_format), String.valueOf(product.getTotalDiscount())));
                }
            }
        }

        private void openDetail(View view) {
            Intent intent = new Intent(activity, ProductDetailActivity.class);
            intent.putExtra("extra_product_id", products.get(getAdapterPosition()).getProductId());
            activity.startActivity(intent);
        }
    }
}

/*
 * Lists coupons in a RecyclerView, each row showing the discount, a short validity range and the
 * coupon name. setCoupons supplies the list together with a minimum discount. Each holder's bind
 * compares its coupon's discount with that minimum to choose between a plain amount and the
 * catch-all text.
 */
package adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.checkout.NumberUtils;

import com.teltatro.alley.R;
import com.teltatro.alley.data.Coupon;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CouponAdapter3 extends
  RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Kept by reference, not copied; it is null until setCoupons is called, and getItemCount treats
   * that as zero rows.
   */
  private ArrayList<Coupon> coupons;
  /**
   * A coupon of type "product" whose parsed discount equals this value shows the catch-all text
   * instead of an amount.
   */
  private int minDiscount;
  private Context context;

  public CouponAdapter3() {

  }

  public void setCoupons(ArrayList<Coupon> coupons, String minDiscount) {
    this.coupons = coupons;
    this.minDiscount = NumberUtils.parseInt(minDiscount);
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return coupons == null ? 0 : coupons.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    CouponViewHolder couponViewHolder = (CouponViewHolder) holder;
    couponViewHolder.bind();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Saved for bind, which reads string resources through it.
    context = parent.getContext();
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.suitable_coupon_item, parent, false);
    return new CouponViewHolder(view);
  }

  private class CouponViewHolder extends RecyclerView.ViewHolder {

    TextView moneySignView;
    TextView discountView;
    TextView useTimeView;
    TextView nameView;
    Coupon coupon;

    public CouponViewHolder(View v) {
      super(v);
      discountView = v.findViewById(R.id.coupon_discount);
      useTimeView = v.findViewById(R.id.coupon_use_time);
      nameView = v.findViewById(R.id.coupon_name);
      moneySignView = v.findViewById(R.id.money_sign);
    }

    /**
     * The start and end times in the input pattern become the start's year/month/day, then " ~ ",
     * then the end's month/day, all without leading zeros; if either time fails to parse, the
     * trace is printed and the row shows an empty string.
     */
    private String formatUseTime() {
      DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
      try {
        Date d1 = simpleDateFormat.parse(coupon.getStartUseTime());
        Date d2 = simpleDateFormat.parse(coupon.getEndUseTime());
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy/M/d");
        SimpleDateFormat format2 = new SimpleDateFormat(" ~ M/d");
        String str1 = format1.format(d1);
        String str2 = format2.format(d2);
        return str1 + str2;

      } catch (ParseException ex) {
        ex.printStackTrace();
      }
      return "";
    }

    public void bind() {
      // Reads the coupon by the holder's current adapter position; the position passed to
      // onBindViewHolder is not used.
      coupon = coupons.get(getAdapterPosition());
      if (minDiscount == NumberUtils.parseInt(coupon.getDiscount()) &&
      coupon.getType().equals("product")) {
        moneySignView.setVisibility(View.GONE);
        discountView.setText(context.getString(R.string.text_coupon_discount_all));
      } else {
        moneySignView.setVisibility(View.VISIBLE);
        discountView.setText(coupon.getDiscount());
        // Discounts of 1000 or more use 18sp and smaller ones use 24sp; for example "1200" gets
        // 18sp and "500" gets 24sp.
        if( NumberUtils.parseInt(coupon.getDiscount()) >= 1000) {
          discountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        } else {
          discountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        }
      }
      useTimeView.setText(formatUseTime());
      nameView.setText(coupon.getName());
    }
  }
}

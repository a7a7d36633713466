/*
 * Shows a selectable list of contact orders in a RecyclerView, with one of three row layouts for
 * each order. getItemViewType turns each order's Alley Pay flag and status code into a number.
 * onCreateViewHolder inflates the layout for that number and keeps the parent's Context.
 * onBindViewHolder fills the matching holder and branches on the same number again to pick status
 * images and texts. Selection is shared state: selectedOrder and selectedPosition name the one
 * highlighted row, and each row's click handler moves the highlight and reports the new order to
 * the OnOrderSelectListener.
 */
package adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.R;
import com.teltatro.alley.data.ContactOrderResponse.ContactOrder;

import java.util.ArrayList;
import java.util.List;

public class ContactOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Taken from the parent in onCreateViewHolder and used by every bind for Glide and string
   * resources, so binding relies on RecyclerView creating a holder before it binds one.
   */
  private Context context;
  /**
   * A private copy of the caller's list; setOrders refills this same instance in place.
   */
  private ArrayList<ContactOrder> orders;
  /**
   * The order whose highlight the next click clears; with selectedPosition it lets a click redraw
   * the old row without scanning the list.
   */
  private ContactOrder selectedOrder;
  /**
   * The adapter position of selectedOrder when it was clicked; it is 0 until the first click.
   */
  private int selectedPosition;
  /**
   * Each click calls this directly, so it must be set before rows can be tapped.
   */
  private OnOrderSelectListener listener;

  /**
   * Copies the given list, so later changes to the caller's list do not show until setOrders is
   * called.
   */
  public ContactOrderAdapter(List<ContactOrder> orders) {
    this.orders = new ArrayList<>(orders);
  }

  /**
   * Replaces every row and redraws the whole list; selectedOrder and selectedPosition keep their
   * old values.
   */
  public void setOrders(List<ContactOrder> list) {
    orders.clear();
    orders.addAll(list);
    notifyDataSetChanged();
  }

  /**
   * Stores only the order reference; selectedPosition keeps its previous value, and the next click
   * redraws the row at that position.
   */
  public void setSelectedOrder(ContactOrder selectedOrder) {
    this.selectedOrder = selectedOrder;
  }

  public void setOrderSelectListener(OnOrderSelectListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return orders.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Status must be non-null, because both equals and the string switch need a value.
    String status = orders.get(position).getOrderStatus();
    boolean alleyMeow = orders.get(position).isAlleyPay();
    // Alley Pay orders are only told apart by status "5" (cancelled) or any other
    if (alleyMeow) {
      if (status.equals("5"))
        return 6;
      else
        return 7;
    }
    // Example: a non-Alley-Pay order with status "15" gives type 2, which gets the contact-order
    // layout and the redeemed styling; status "3" gives type 3 and the other-order layout.
    switch (status) {
      case "1":
      case "14":
        return 1;

      case "2":
      case "15":
        return 2;

      case "3":
        return 3;

      case "16":
        return 4;

      case "18":
        return 8;

      case "19":
        return 9;

      case "21":
      case "22":
        return 10;

      // Any other status gets the base adapter's type 0, which onCreateViewHolder sends to its
      // default branch.
      default:
        return super.getItemViewType(position);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    // The holder class follows from the view type chosen in onCreateViewHolder, so each branch
    // below only ever sees the types that map to its layout.
    if (holder instanceof ContactOrderViewHolder) {
      ((ContactOrderViewHolder) holder).storeName.setText(orders.get(position).getStoreName());
      // Glide shows the no-items image while the picture loads and again if the load fails.
      com.bumptech.glide.Glide.with(context).load(orders.get(position).getOriginImage())
              .error(R.drawable.product_list_noitems)
              .placeholder(R.drawable.product_list_noitems)
              .into(((ContactOrderViewHolder) holder).productImage);
      ((ContactOrderViewHolder) holder).productName.setText(orders.get(position).getProductName());
      ((ContactOrderViewHolder) holder).amountText.setText(String.format(context.getString(R.string.reword_quantity), orders.get(position).getOrderQuantity()));
      ((ContactOrderViewHolder) holder).dateText.setText(String.format(context.getString(R.string.text_order_purchase_date), orders.get(position).getCreateTime()));

      // Type 2 (status "2" or "15") shows the success cover and the redeem date and time joined by
      // a space; type 1 (status "1" or "14") hides the cover and shows the not-redeemed text in
      // another colour.
      if (holder.getItemViewType() == 2){
        ((ContactOrderViewHolder) holder).statusCover.setVisibility(View.VISIBLE);
        ((ContactOrderViewHolder) holder).statusCover.setImageResource(R.drawable.list_info_success);
        ((ContactOrderViewHolder) holder).exchangeDateText.setText(String.format(context.getString(R.string.text_order_redemption_date), orders.get(position).getRedeemDate()+" "+orders.get(position).getRedeemTime()));
        ((ContactOrderViewHolder) holder).exchangeDateText.setTextColor(context.getResources().getColor(R.color.greyishBrown));
      }else if(holder.getItemViewType() == 1) {
        ((ContactOrderViewHolder) holder).statusCover.setVisibility(View.GONE);
        ((ContactOrderViewHolder) holder).exchangeDateText.setText(context.getString(R.string.text_order_not_redemption));
        ((ContactOrderViewHolder) holder).exchangeDateText.setTextColor(context.getResources().getColor(R.color.squash));
      }
      // The highlight is set or cleared on every bind, because a recycled holder can still carry
      // another row's background.
      if( orders.get(position).isSelected()) {
        ((ContactOrderViewHolder) holder).itemLayout.setBackgroundResource(R.drawable.button_radius_hollow);
      } else {
        ((ContactOrderViewHolder) holder).itemLayout.setBackground(null);
      }

      ((ContactOrderViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clears the previous order's flag and redraws its row before the new one is marked, so
          // only one row is highlighted at a time.
          if (selectedOrder != null) {
            selectedOrder.setUnSelected();
            notifyItemChanged(selectedPosition);
          }
          // Reads the position at click time rather than the bound position, which can be out of
          // date if rows moved after binding.
          orders.get(holder.getAdapterPosition()).setSelected();
          selectedPosition = holder.getAdapterPosition();
          selectedOrder = orders.get(holder.getAdapterPosition());
          notifyItemChanged(holder.getAdapterPosition());
          // Reports the new order after both the old row and the new row have been scheduled for
          // redraw.
          listener.onOrderSelected(selectedOrder);
        }
      });
    } else if (holder instanceof OtherOrderViewHolder) {
      ((OtherOrderViewHolder) holder).storeName.setText(orders.get(position).getStoreName());
      com.bumptech.glide.Glide.with(context).load(orders.get(position).getOriginImage())
              .error(R.drawable.product_list_noitems)
              .placeholder(R.drawable.product_list_noitems)
              .into(((OtherOrderViewHolder) holder).productImage);
      ((OtherOrderViewHolder) holder).productName.setText(orders.get(position).getProductName());
      ((OtherOrderViewHolder) holder).amountText.setText(String.format(context.getString(R.string.reword_quantity), orders.get(position).getOrderQuantity()));
      // Cover image by type: 4 is status "16", 8 is "18", 9 is "19", 10 is "21" or "22", and type
      // 3 (status "3") falls through to the last branch.
      if(((OtherOrderViewHolder) holder).getItemViewType() == 4){
        ((OtherOrderViewHolder) holder).statusCover.setImageResource(R.drawable.list_info_times);
      }else if(((OtherOrderViewHolder) holder).getItemViewType() == 8){
        ((OtherOrderViewHolder) holder).statusCover.setImageResource(R.drawable.img_order_canceled);
      }else if(((OtherOrderViewHolder) holder).getItemViewType() == 9){
        ((OtherOrderViewHolder) holder).statusCover.setImageResource(R.drawable.img_order_cancel);
      }else if(((OtherOrderViewHolder) holder).getItemViewType() == 10){
        ((OtherOrderViewHolder) holder).statusCover.setImageResource(R.drawable.gifticon_only);
      }else{
        ((OtherOrderViewHolder) holder).statusCover.setImageResource(R.drawable.list_info_overdue);
      }

      // Only types 3 and 4 write a status text here: type 3 shows not redeemed and type 4 shows
      // redeemed.
      if (holder.getItemViewType() == 3){
        ((OtherOrderViewHolder) holder).statusText.setText(context.getString(R.string.text_order_not_redemption));
      }else if(holder.getItemViewType() == 4){
        ((OtherOrderViewHolder) holder).statusText.setText(context.getString(R.string.text_order_redemption));
      }
      ((OtherOrderViewHolder) holder).paymentDateText.setText(String.format(context.getString(R.string.text_order_purchase_date), orders.get(position).getCreateTime()));
      if( orders.get(position).isSelected()) {
        ((OtherOrderViewHolder)holder).itemLayout.setBackgroundResource(R.drawable.button_radius_hollow);
      } else {
        ((OtherOrderViewHolder)holder).itemLayout.setBackground(null);
      }

      ((OtherOrderViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (selectedOrder != null) {
            selectedOrder.setUnSelected();
            notifyItemChanged(selectedPosition);
          }
          orders.get(holder.getAdapterPosition()).setSelected();
          selectedPosition = holder.getAdapterPosition();
          selectedOrder = orders.get(holder.getAdapterPosition());
          notifyItemChanged(holder.getAdapterPosition());
          listener.onOrderSelected(selectedOrder);
        }
      });
    } else if(holder instanceof AlleyPayViewHolder) {
      ((AlleyPayViewHolder)holder).storeName.setText(orders.get(position).getStoreName());
      com.bumptech.glide.Glide.with(context).load(orders.get(position).getOriginImage())
              .error(R.drawable.product_list_noitems)
              .placeholder(R.drawable.product_list_noitems)
              .into(((AlleyPayViewHolder)holder).productImage);
      // Type 6 is an Alley Pay order with status "5"; every other Alley Pay status is type 7.
      if (holder.getItemViewType() == 6) {
        ((AlleyPayViewHolder)holder).statusCover.setImageResource(R.drawable.list_info_qrcancel);
      } else {
        ((AlleyPayViewHolder)holder).statusCover.setImageResource(R.drawable.list_info_qrsuccess);
      }
      ((AlleyPayViewHolder)holder).productName.setText(context.getString(R.string.text_contact_order_alley_pay));
      ((AlleyPayViewHolder)holder).moneyText.setText(
              String.format(context.getString(R.string.text_money_text), String.valueOf(orders.get(position).getSalePrice())));
      ((AlleyPayViewHolder)holder).paymentDateText.setText(String.format(context.getString(R.string.text_order_payment_date), orders.get(position).getCreateTime()));
      // Type 6 also shows the cancel time and strikes through the amount; setFlags replaces the
      // paint's flags with strike-through plus anti-aliasing.
      if (holder.getItemViewType() == 7) {
        ((AlleyPayViewHolder)holder).cancelDateText.setVisibility(View.GONE);
      } else if (holder.getItemViewType() == 6) {
        ((AlleyPayViewHolder)holder).cancelDateText.setVisibility(View.VISIBLE);
        ((AlleyPayViewHolder)holder).cancelDateText.setText(String.format(context.getString(R.string.text_order_cancel_date), orders.get(position).getCancelTime()));
        ((AlleyPayViewHolder)holder).moneyText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
      }
      if( orders.get(position).isSelected()) {
        ((AlleyPayViewHolder)holder).itemLayout.setBackgroundResource(R.drawable.button_radius_hollow);
      } else {
        ((AlleyPayViewHolder)holder).itemLayout.setBackground(null);
      }
      ((AlleyPayViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (selectedOrder != null) {
            selectedOrder.setUnSelected();
            notifyItemChanged(selectedPosition);
          }
          orders.get(holder.getAdapterPosition()).setSelected();
          selectedPosition = holder.getAdapterPosition();
          selectedOrder = orders.get(holder.getAdapterPosition());
          notifyItemChanged(holder.getAdapterPosition());
          listener.onOrderSelected(selectedOrder);
        }
      });
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // Saved here because onBindViewHolder has no parent to take a Context from.
    context = parent.getContext();
    // Types map to layouts as follows: 1, 2 and the default 0 use the contact-order row; 3, 4, 5,
    // 8, 9 and 10 use the other-order row; 6 and 7 use the Alley Pay row.
    switch (viewType) {
      case 1:
      case 2: {
        View view = LayoutInflater.from(context).inflate(R.layout.order_contact_list_item, parent, false);
        return new ContactOrderViewHolder(view);
      }
      case 3:
      case 4:
      case 5:
      case 8:
      case 9:
      case 10:{
        View view = LayoutInflater.from(context).inflate(R.layout.order_contact_list_other_item, parent, false);
        return new OtherOrderViewHolder(view);
      }
      case 6:
      case 7:
      {
        View view = LayoutInflater.from(context).inflate(R.layout.order_contact_list_alley_pay_item, parent, false);
        return new AlleyPayViewHolder(view);
      }
      default:{
        View view = LayoutInflater.from(context).inflate(R.layout.order_contact_list_item, parent, false);
        return new ContactOrderViewHolder(view);
      }

    }
  }


  /**
   * Holds the views of the layout for types 1, 2 and 0, which shows a quantity, a purchase date
   * and a redemption line.
   */
  protected class ContactOrderViewHolder extends RecyclerView.ViewHolder {

    private ImageView statusCover;
    private ImageView productImage;
    private TextView productName;
    private TextView amountText;
    private TextView storeName;
    private TextView exchangeDateText;
    private TextView dateText;
    private LinearLayout itemLayout;


    public ContactOrderViewHolder(View view) {
        super(view);

        productImage = view.findViewById(R.id.product_image);
        productName = view.findViewById(R.id.product_name);
        storeName = view.findViewById(R.id.store_name);
        amountText = view.findViewById(R.id.amount);
        dateText = view.findViewById(R.id.date);
        exchangeDateText = view.findViewById(R.id.exchange_date_text);
        statusCover = view.findViewById(R.id.order_status_cover);
        itemLayout = view.findViewById(R.id.item_layout);
    }

  }

    /**
     * Holds the views of the layout for types 3, 4, 5, 8, 9 and 10, which adds a status text and a
     * purchase date.
     */
    protected class OtherOrderViewHolder extends RecyclerView.ViewHolder {

      private ImageView productImage;
      private ImageView statusCover;
      private TextView productName;
      private TextView statusText;
      private TextView amountText;
      private TextView storeName;
      private TextView paymentDateText;
      private LinearLayout itemLayout;


      public OtherOrderViewHolder(View view) {
          super(view);

          productImage = view.findViewById(R.id.product_image);
          productName = view.findViewById(R.id.product_name);
          storeName = view.findViewById(R.id.store_name);
          amountText = view.findViewById(R.id.amount);
          paymentDateText = view.findViewById(R.id.payment_date_text);
          statusCover = view.findViewById(R.id.order_status_cover);
          statusText = view.findViewById(R.id.status_text);
          itemLayout = view.findViewById(R.id.item_layout);
      }

    }

  /**
   * Holds the views of the Alley Pay layout, which shows an amount and payment and cancel dates
   * instead of a quantity.
   */
  private class AlleyPayViewHolder extends RecyclerView.ViewHolder {
    private ImageView productImage;
    private ImageView statusCover;
    private TextView moneyText;
    private TextView paymentDateText;
    private TextView cancelDateText;
    private LinearLayout itemLayout;
    private TextView productName;
    private TextView storeName;

    public AlleyPayViewHolder(View view) {
      super(view);
      productImage = view.findViewById(R.id.product_image);
      statusCover = view.findViewById(R.id.order_status_cover);
      productName = view.findViewById(R.id.product_name);
      storeName = view.findViewById(R.id.store_name);
      moneyText = view.findViewById(R.id.money_dollar_text);
      paymentDateText = view.findViewById(R.id.payment_date_text);
      cancelDateText = view.findViewById(R.id.cancel_date_text);
      itemLayout = view.findViewById(R.id.item_layout);
    }

  }

  /**
   * Called once for each click, with the order that has just been highlighted.
   */
  public interface OnOrderSelectListener {
    void onOrderSelected(ContactOrder order);
  }

}

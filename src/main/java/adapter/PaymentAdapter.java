/*
 * Lists payment methods with a radio button per row and tracks a single selected position. A tap
 * on a row or a call to selectPaymentMethod sets that position and refreshes every row, so only
 * the matching radio is checked. Getters expose the selected method or its id. Each row's icon
 * comes from a bundled drawable for one method id and from Glide for the rest.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltatro.alley.R;
import com.teltatro.alley.data.PaymentMethod;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

/**
 * A simple adapter to show list of payments
 */

public final class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   private final Context context;
    private final String tag;
    private final ArrayList<PaymentMethod> payments;
    /**
     * -1 means nothing is selected. Otherwise it is an index into payments, not a payment method
     * id.
     */
    private int selectedPosition;

    public PaymentAdapter(Context mContext, ArrayList<PaymentMethod> mPaymentList) {
        this.context = mContext;
        this.payments = mPaymentList;
        this.selectedPosition = -1;
        this.tag = PaymentAdapter.class.getSimpleName();
    }

    /**
     * Returns -1 when nothing is selected, so callers can tell "no choice" apart from a real id.
     */
    public final int getSelectedPaymentId() {
        return selectedPosition != -1 ? payments.get(selectedPosition).getPaymentMethodId() : -1;
    }

    /**
     * Expects a selection to exist, because selectedPosition is used directly as the list index.
     */
    public final PaymentMethod getSelectedPayment() {
        Object selectedItem = payments.get(selectedPosition);
        return (PaymentMethod) selectedItem;
    }

    /**
     * Scans every method. With duplicate ids the last match wins, and when nothing matches the
     * previous selection is kept while rows still refresh.
     */
    public final void selectPaymentMethod(int id) {
        byte start = 0;
        int size = payments.size();

        for(int i = start; i < size; ++i) {
            if (payments.get(i).getPaymentMethodId() == id) {
                selectedPosition = i;
            }
        }

        // A full refresh is needed because the old and new selected rows both change their radio
        // state.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof PaymentAdapter.PaymentViewHolder) {
            ((PaymentAdapter.PaymentViewHolder) holder).bind();
        }
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkout_pay_item, parent, false);
        return new PaymentAdapter.PaymentViewHolder(view);
    }

    private final class PaymentViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView noteView;
        private RadioButton radioButton;

        public PaymentViewHolder(@NotNull View itemView) {
            super(itemView);
            View mRadioButton = itemView.findViewById(R.id.radio_button);
            this.radioButton = (RadioButton) mRadioButton;
            View mNameView = itemView.findViewById(R.id.payment_name);
            this.nameView = (TextView) mNameView;
            View mNoteView = itemView.findViewById(R.id.payment_note);
            this.noteView = (TextView) mNoteView;
            View mIconView = itemView.findViewById(R.id.pay_icon);
            this.iconView = (ImageView) mIconView;
            // The whole row is clickable, not only the radio button, and the click selects this
            // row's current adapter position.
            itemView.setOnClickListener((view) -> handleClick(PaymentAdapter.this, PaymentViewHolder.this, view));
        }

        private static final void handleClick(PaymentAdapter adapter, PaymentAdapter.PaymentViewHolder holder, View it) {
            adapter.selectedPosition = holder.getAdapterPosition();
            // Rebinds all rows so the earlier selection's radio gets unchecked.
            adapter.notifyDataSetChanged();
        }

        public final void bind() {
            Object item = PaymentAdapter.this.payments.get(getAdapterPosition());
            PaymentMethod paymentMethod = (PaymentMethod) item;
            boolean isChecked = getAdapterPosition() == selectedPosition;
            this.radioButton.setChecked(isChecked);
            this.nameView.setText(paymentMethod.getName());
            this.noteView.setText(paymentMethod.getNote());
            // 8 and 0 are the values of View.GONE and View.VISIBLE, so a null note hides the note
            // line.
            this.noteView.setVisibility(paymentMethod.getNote() == null ? 8 : 0);
            // Method id 3 uses a bundled drawable; every other method loads its icon through Glide
            // using the adapter's context.
            if (paymentMethod.getPaymentMethodId() == 3) {
                this.iconView.setImageResource(R.drawable.icon_pay_3);
            } else {
                Glide.with(context).load(paymentMethod.getIcon()).into(this.iconView);
            }
        }
    }
}

/*
 * Lists escrow entries, showing each entry's ticket number, price and interval in an inflated
 * escrow_info_view row. setEscrows replaces the whole list and redraws it. Until it is called, or
 * when the list is empty, the adapter reports no rows.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.R;
import com.teltatro.alley.data.Escrow;

import util.Logger;

import java.util.ArrayList;

public class EscrowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Tag passed to Logger, which records each time a new row view is created.
     */
    public final String TAG = EscrowAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<Escrow> escrows;

    public EscrowAdapter(Context context) {
        this.context = context;
    }

    public void setEscrows(ArrayList<Escrow> escrows) {
        this.escrows = escrows;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return escrows == null || escrows.size() == 0 ? 0 : escrows.size();

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EscrowViewHolder escrowHolder = (EscrowViewHolder) holder;
        // Reads straight from the list by the bound position, so setEscrows must already have
        // supplied a list. All three texts are overwritten on every bind, so no value carries over
        // from a recycled row.
        Escrow escrow = this.escrows.get(position);
        escrowHolder.number.setText(escrow.getTicketNum());
        escrowHolder.money.setText(escrow.getPrice());
        escrowHolder.expiredTime.setText(escrow.getInterval());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Logger.debug(TAG, "onCreateViewHolder");
        View view = LayoutInflater.from(context).inflate(R.layout.escrow_info_view, viewGroup, false);
        return new EscrowViewHolder(view);
    }

    class EscrowViewHolder extends RecyclerView.ViewHolder {
        TextView money, number, expiredTime;

        private EscrowViewHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.escrow_number);
            money = itemView.findViewById(R.id.escrow_money);
            expiredTime = itemView.findViewById(R.id.escrow_expired_time);
        }
    }
}

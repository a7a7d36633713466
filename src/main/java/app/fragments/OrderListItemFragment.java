/*
 * Shows one tab's orders in a vertical RecyclerView backed by OrderAdapter2, together with an
 * empty-state layout and a button that navigates NewMainActivity to its shopping destination. The
 * parent fragment calls showOrders after each load or edit. showOrders needs onCreateView to have
 * run first, since the adapter and the empty layout are created there.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.OrderAdapter2;
import util.Logger;
import analytics.EventTracker;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Order;

import java.util.List;

public class OrderListItemFragment extends Fragment {

    public final String tag = OrderListItemFragment.class.getSimpleName();

    private OrderAdapter2 orderAdapter;

    private RelativeLayout noOrderLayout;

    private Context context;

    public static OrderListItemFragment newInstance() {
        return new OrderListItemFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(tag,"onCreateView");
        // The context comes from the container and is reused for the layout manager and the
        // adapter.
        context = container.getContext();
        View view = inflater.inflate(R.layout.order_list_item_fragment, container, false);
        noOrderLayout = view.findViewById(R.id.no_order_layout);
        RecyclerView itemList = view.findViewById(R.id.order_item_list);
        Button goShoppingButton = view.findViewById(R.id.go_shopping_button);

        itemList.setLayoutManager(new LinearLayoutManager(context));
        orderAdapter = new OrderAdapter2(context);
        itemList.setAdapter(orderAdapter);

        // The host activity must be a NewMainActivity. A click navigates to its destination 40
        // with no arguments and logs the tap.
        goShoppingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewMainActivity) getActivity()).navigateTo(40, null, false);
                EventTracker.logSelectContentType("寄券頁_點選搶購去");
            }
        });
        return view;
    }

    /**
     * Hands the list to the adapter even when it is null or empty. The empty layout shows for a
     * null or empty list and is hidden otherwise.
     */
    public void showOrders(List<Order> orders) {
        orderAdapter.setOrders(orders);
        if (orders != null && !orders.isEmpty()) {
            noOrderLayout.setVisibility(View.GONE);
        } else {
            noOrderLayout.setVisibility(View.VISIBLE);
        }
    }

}

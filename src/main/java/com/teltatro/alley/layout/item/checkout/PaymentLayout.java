/*
 * Shows a product's payment methods in a vertical RecyclerView next to a discount text view, both
 * taken from payment_layout when the view is constructed. setupRecyclerView builds a
 * PaymentAdapter from the method list and attaches it, and setRemaining switches between showing
 * the list and showing the discount text. Reading a view field or the adapter before it is set
 * throws through Kotlin's Intrinsics helpers instead of returning null.
 */
package com.teltatro.alley.layout.item.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.R;
import com.teltatro.alley.data.PaymentMethod;
import com.teltatro.alley.data.Product;

import adapter.PaymentAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PaymentLayout extends LinearLayout {
    private Context mContext;
    private View mDiscountText;

    /**
     * Throws UninitializedPropertyAccessException until setupRecyclerView has created the adapter.
     */
    public final PaymentAdapter getPayListAdapter() {
        PaymentAdapter paymentAdapter = this.payListAdapter;
        if (paymentAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("payListAdapter");
        }
        return paymentAdapter;
    }

    public final void setPayListAdapter(PaymentAdapter paymentAdapter) {
        // A null adapter is rejected with an exception, so once set, the field is never null.
        Intrinsics.checkNotNullParameter(paymentAdapter, "<set-?>");
        this.payListAdapter = paymentAdapter;
    }

    private RecyclerView mPayListRecyclerView;
    public PaymentAdapter payListAdapter;
    public Map<Integer, View> viewCache;

    /**
     * Both context and attrs must be non-null, so this constructor fits inflation from XML, which
     * always passes attributes.
     */
    public PaymentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");

        // An empty insertion-ordered map is created for each instance.
        viewCache = new LinkedHashMap();

        initViews(context);
    }

    private final void initViews(Context context) {
        // Inflating with this as the root attaches the layout's children and returns this view, so
        // the lookups below search this layout.
        View targetView = View.inflate(context, R.layout.payment_layout, this);
        mContext = context;
        View pay_list_recycler_view = targetView.findViewById(R.id.pay_list_recycler_view);
        // If the layout lacks this id, the check throws right away, so a missing view fails here
        // and not at first use.
        Intrinsics.checkNotNullExpressionValue(pay_list_recycler_view, "rootView.findViewById(R.id.pay_list_recycler_view)");
        mPayListRecyclerView = (RecyclerView) pay_list_recycler_view;
        View pay_type_discount_text = targetView.findViewById(R.id.pay_type_discount_text);
        Intrinsics.checkNotNullExpressionValue(pay_type_discount_text, "rootView.findViewById(R.id.pay_type_discount_text)");
        mDiscountText = pay_type_discount_text;
    }

    /**
     * true hides the method list and shows the discount text; false shows the list and makes the
     * text invisible.
     */
    public final void setRemaining(boolean onlyCashOPtion) {
        if (onlyCashOPtion) {
            RecyclerView recyclerView = mPayListRecyclerView;
            View view = null;
            if (recyclerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPayListRecyclerView");
            }
            // GONE also frees the list's space, so the discount text can take its place in the
            // layout.
            recyclerView.setVisibility(View.GONE);
            View view2 = mDiscountText;
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDiscountText");
            } else {
                view = view2;
            }
            view.setVisibility(View.VISIBLE);
            return;
        }
        View view = null;
        RecyclerView recyclerView2 = mPayListRecyclerView;
        if (recyclerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPayListRecyclerView");
        }
        recyclerView2.setVisibility(View.VISIBLE);
        View view3 = mDiscountText;
        if (view3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDiscountText");
        } else {
            view = view3;
        }
        // INVISIBLE keeps the text's space, so showing or hiding it later does not shift the list.
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the product's payment method list, which must be non-null or the check below throws.
     */
    public final void setupRecyclerView(Product product) {
        Intrinsics.checkNotNullParameter(product, "product");
        ArrayList<PaymentMethod> paymentMethodList = product.getPaymentMethod();
        Intrinsics.checkNotNullExpressionValue(paymentMethodList, "product.paymentMethod");
        setupRecyclerView(paymentMethodList);
    }

    public final void setupRecyclerView(ArrayList<PaymentMethod> paymentMethodList) {
        Intrinsics.checkNotNullParameter(paymentMethodList, "paymentMethod");
        Context context = mContext;
        RecyclerView mRecyclerView = null;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mContext");
        }
        // Each call makes a new adapter, replacing any earlier one for both the getter and the
        // list.
        setPayListAdapter(new PaymentAdapter(context, paymentMethodList));
        RecyclerView recyclerView = mPayListRecyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPayListRecyclerView");
        }
        Context context2 = mContext;
        if (context2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mContext");
        }
        // A new LinearLayoutManager, vertical by default, replaces any previous one on each call.
        recyclerView.setLayoutManager(new LinearLayoutManager(context2));
        RecyclerView recyclerView2 = mPayListRecyclerView;
        if (recyclerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPayListRecyclerView");
        } else {
            mRecyclerView = recyclerView2;
        }
        // The adapter is read through the getter, which cannot throw here because
        // setPayListAdapter has just run.
        mRecyclerView.setAdapter(getPayListAdapter());
    }
}

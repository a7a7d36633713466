/*
 * Shows the signed-in user's favorite products in a vertical list and acts as the passive view of
 * FavoriteProductPresenter. onCreate builds the presenter, and onCreateView inflates the layout
 * before presenter.start calls back initViews, setupRecycler, registerReceiver and the other setup
 * methods in a fixed order. onResume reloads the list, and onDestroyView stops the presenter,
 * which unregisters the broadcast receiver. The host BaseActivity's isReady flag is shared state:
 * onCreateView clears it and showError sets it, so only one error dialog appears. Broadcasts
 * switch drag-to-reorder sort mode on and off and drop products changed on other screens.
 */
package app.favorite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.FavoriteProduct;

import adapter.FollowProductAdapter;
import api.AlleyApi;
import app.checkout.FavoriteListStatus;
import app.dialog.LoginErrorDialogBuilder;
import app.fragments.BaseFragment;
import util.CallerTag;
import util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FavoriteProductFragment extends BaseFragment implements FavoriteProductView {
    private RecyclerView recyclerView;
    private View promptPanel;
    private ProgressBar progressBar;
    private FollowProductAdapter adapter;
    private BroadcastReceiver receiver;
    private FavoriteProductPresenter presenter;
    private static String LOG_TAG = FavoriteProductFragment.class.getSimpleName();
    /**
     * Read by the touch callback's isLongPressDragEnabled. It starts false, so rows can't be
     * dragged until the presenter enters sort mode through setSwipeEnabled.
     */
    private boolean swipeEnabled = false;

    public static Fragment newInstance() {
        Logger.log(LOG_TAG, CallerTag.get());
        Bundle args = new Bundle();
        Fragment fragment = new FavoriteProductFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Context getViewContext() {
        // The presenter casts this to BaseActivity when it builds its API callbacks, so the
        // inherited activity field must hold one.
        return activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here, before onCreateView runs, because onCreateView calls its
        // start method right away.
        presenter = new FavoriteProductPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.follow_store_fragment, container, false);
        // start first calls initViews, which looks views up under rootView, so it has to follow
        // the inflate. The statement after it clears the host's isReady flag so this view can show
        // an error dialog again.
        presenter.start();
        ((BaseActivity) getActivity()).isReady = false;
        return rootView;
    }

    @Override
    public void initViews() {
        // These lookups must run before setupRecycler and setupSwipe, which both use recyclerView;
        // start calls them in that order.
        recyclerView = rootView.findViewById(R.id.product_recycler_view);
        promptPanel = rootView.findViewById(R.id.prompt_panel);
        progressBar = rootView.findViewById(R.id.progress_bar);
    }

    @Override
    public void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Every later adapter call (setProducts, removeProduct, getProducts, edit mode) depends on
        // setupRecycler having run first.
        adapter = new FollowProductAdapter();
        recyclerView.setAdapter(adapter);
        // A removal made in the adapter only asks the presenter to call the server; the row itself
        // is dropped once the response arrives.
        adapter.setRemoveListener(new FollowProductAdapter.OnProductRemovedListener() {
            @Override
            public void onProductRemoved(String productId) {
                presenter.removeFavorite(productId);
            }
        });
    }

    @Override
    public void setupSwipe() {
        // Rows can be dragged to reorder them but never swiped; the adapter's order is what gets
        // uploaded when sort mode ends.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                // The callback reads this each time a long press starts, so toggling swipeEnabled
                // takes effect without attaching the helper again.
                return swipeEnabled;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only the holder's itemLayout is translated, not its whole itemView. The cast
                // requires every holder in this list to be a ProductViewHolder.
                ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, ((FollowProductAdapter.ProductViewHolder) viewHolder).itemLayout, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Draws with the same default utility as onChildDraw, applied to the holder's
                // itemLayout.
                ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, ((FollowProductAdapter.ProductViewHolder) viewHolder).itemLayout, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Holders whose view types differ are never moved. Otherwise the adapter moves the item
                // from the dragged holder's position to the target's position.
                if (viewHolder.getItemViewType() != target.getItemViewType()) return false;
                adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Resets itemLayout after a drag ends, undoing the translation applied in
                // onChildDraw.
                ItemTouchHelper.Callback.getDefaultUIUtil().clearView(((FollowProductAdapter.ProductViewHolder) viewHolder).itemLayout);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = 3;
                // Swipe flags of zero mean the helper never starts a swipe, so the empty onSwiped
                // has nothing to handle.
                int swipeFlags = 0;
                return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        // setupSwipe runs after setupRecycler in start, so recyclerView is already set here.
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log(LOG_TAG, CallerTag.get());
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(LOG_TAG, CallerTag.get());
        // Runs on every resume with the token read fresh each time, so the list is fetched again
        // whenever the user comes back to this screen.
        presenter.loadProducts(AlleyApi.getInstance().getToken());
        Logger.log(LOG_TAG, CallerTag.get());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver, which start calls in onCreateView, so the receiver lives
        // only as long as this view.
        presenter.stop();
    }

    @Override
    public void removeProduct(String productId) {
        // The presenter calls this when the server rejects a removal; the product id is handed to
        // the adapter's markFavorite.
        adapter.markFavorite(productId);
    }

    @Override
    public void showError(String status, String message) {
        // Network callbacks can arrive after the fragment is detached, and getString below throws
        // when it is not attached.
        if (!isAdded()) return;
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            BaseActivity baseActivity = (BaseActivity) activity;
            // only one error dialog at a time
            if (baseActivity.isReady) return;
            // Set before the dialog is built. In this class it is cleared only in onCreateView, so
            // later errors stay silent until the view is created again.
            baseActivity.isReady = true;
        }
        BaseResponse baseResponse = new BaseResponse();
        baseResponse.setStatus(status);
        baseResponse.setMessage(message);
        // Status and message fill the format resource in that order. After a JSON parse failure
        // the status is an empty string.
        String textMessage = String.format(getString(R.string.error_format_response_message), status, message);
        LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(this.activity, baseResponse);
        builder.setTitle(getString(R.string.error_error_title));
        builder.setMessage(textMessage);
        builder.setPositiveButton(getString(android.R.string.ok), null);
        builder.show();
    }

    @Override
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public void refreshList() {
        // The presenter calls this when sort mode starts, putting the adapter into edit mode.
        adapter.enterEditMode();
    }

    @Override
    public void clearList() {
        // The presenter calls this when sort mode ends, just before it reads the list order to
        // upload.
        adapter.exitEditMode();
    }

    @Override
    public ArrayList<FavoriteProduct.ProductInfo> getProductInfos() {
        // Returns the adapter's current list, in any order the user dragged it into. The presenter
        // uses it to check for emptiness after a removal and to build the sort upload.
        return adapter.getProducts();
    }

    @Override
    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // FavoriteTabsFragment sends this action from its sort button and on page changes.
        intentFilter.addAction("action_broadcast_set_sort");
        intentFilter.addAction("action.view.updated");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.log(LOG_TAG, CallerTag.get());
                String action = intent.getAction();
                if (action != null && action.equals("action_broadcast_set_sort")) {
                    presenter.toggleSortMode();
                }
                // Runs for any received intent, independent of the action check above. Missing
                // extras default to 0 and -1, so only an intent with RequestContentType 3 and
                // favorite_type 1 removes current_product from the list.
                if (intent.getIntExtra("RequestContentType", 0) == 3) {
                    String current_product = intent.getStringExtra("current_product");
                    int favoriteState = intent.getIntExtra("favorite_type", -1);
                    switch (favoriteState) {
                        case 1:
                            Logger.log(LOG_TAG, CallerTag.get());
                            adapter.removeProduct(current_product);
                    }
                }
            }
        };
        // Registered on the host activity, so it keeps receiving until unregisterReceiver runs in
        // presenter.stop.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void unregisterReceiver() {
        // Does nothing if registerReceiver was never called.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void showNoItemText() {
        // Sets only the prompt's text; showEmpty and hidePrompt control whether it is visible.
        TextView noItem = rootView.findViewById(R.id.text_no_item);
        noItem.setText(getString(R.string.title_favorite_product_not_found));
    }

    @Override
    public void setupButtons() {
        Button goShopping = rootView.findViewById(R.id.go_shopping_button);
        goShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewMainActivity) getActivity()).navigateTo(40, null, false);
            }
        });
    }

    @Override
    public void showProduct(FavoriteProduct result) {
        // Replaces the favorite-product state held by the FavoriteListStatus singleton with this
        // response. The presenter calls it after every successful load, including an empty one.
        FavoriteListStatus.getInstance().resetFavoriteProducts(activity, result);
    }

    @Override
    public void addProduct(String productId) {
        // The presenter calls this after the server confirms a removal, and the row is dropped
        // from the adapter.
        adapter.removeProduct(productId);
    }

    @Override
    public void showEmpty() {
        promptPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void hidePrompt() {
        promptPanel.setVisibility(View.GONE);
    }

    @Override
    public void showProductList(List<FavoriteProduct.ProductInfo> productInfos) {
        // Replaces the adapter's list with the server's list, in the server's order.
        adapter.setProducts(productInfos);
    }

    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void navigateHome() {
        // The presenter calls this just before a removal request, and navigateBack when the
        // response arrives; here the pair shows and hides the activity-wide progress.
        activity.showProgress();
    }

    @Override
    public void navigateBack() {
        activity.hideProgress();
    }
}

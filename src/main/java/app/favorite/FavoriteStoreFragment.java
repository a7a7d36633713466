/*
 * Shows the user's favorite stores in a vertical list and acts as the view for
 * FavoriteStorePresenter. The presenter is created in onCreate, drives the setup calls from
 * onCreateView, and calls back the methods here with load, remove and error results. Adapter
 * removal callbacks and received broadcasts are passed on to the presenter. Rows can be reordered
 * by long-press drag only while editMode is true. The broadcast receiver is registered on the
 * activity during setup and unregistered in onDestroyView. BaseActivity.isReady is cleared when
 * the view is created and set by showError, so at most one error dialog appears until the view is
 * created again.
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
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.FavoriteStore;

import java.util.List;

import adapter.FavoriteStoreAdapter;
import api.AlleyApi;
import app.checkout.FavoriteListStatus;
import app.dialog.LoginErrorDialogBuilder;
import app.fragments.BaseFragment;
import util.CallerTag;
import util.Logger;

public class FavoriteStoreFragment extends BaseFragment
  implements FavoriteStoreView {

  private static String TAG = FavoriteStoreFragment.class.getSimpleName();
  private FavoriteStorePresenter presenter;
  private RecyclerView recyclerView;
  private FavoriteStoreAdapter adapter;
  /**
   * Stays null until registerReceiver runs; unregisterReceiver skips the call while it is null.
   */
  private BroadcastReceiver updateReceiver;
  private View promptPanel;
  private ProgressBar progressBar;
  /**
   * Read by the touch helper's isLongPressDragEnabled and written only by setSwipeEnabled; it
   * starts false, so dragging is off until the presenter enters edit mode.
   */
  private boolean editMode = false;

  /**
   * Builds the fragment with an empty argument bundle, logging the caller first.
   */
  public static Fragment newInstance() {

    Logger.log(TAG, CallerTag.get());
    Fragment fragment = new FavoriteStoreFragment();

    Bundle args = new Bundle();

    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The presenter has to exist before onCreateView, because initView there calls back into this
    // fragment's setup methods.
    presenter = new FavoriteStorePresenter(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    rootView = inflater.inflate(
        R.layout.follow_store_fragment, container, false);
    // rootView must be assigned before this call, since initViews looks up recyclerView,
    // promptPanel and progressBar in it before setupRecycler and showLoading use them.
    presenter.initView();

    ((BaseActivity) getActivity()).isReady = false;

    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unregisters the broadcast receiver through the presenter, pairing with the registration made
    // during onCreateView.
    presenter.release();
  }

  @Override
  public void setupRecycler() {

    LinearLayoutManager mLayoutManager =
        new LinearLayoutManager(getActivity());
    mLayoutManager.setOrientation(
        LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());

    // Every later method that touches adapter depends on setupRecycler having run first, which
    // initView guarantees.
    adapter = new FavoriteStoreAdapter();
    recyclerView.setAdapter(adapter);

    // The presenter sends the removal to the server and answers with addStore on a "200" status or
    // removeStore otherwise.
    adapter.setOnFavoriteRemovedListener(
        new FavoriteStoreAdapter.OnFavoriteRemovedListener() {
          @Override
          public void onStoreRemoved(String id) {
            presenter.removeFavorite(id);
          }
        });
  }

  @Override
  public Context getViewContext() {
    // The presenter casts this context to BaseActivity when it builds its API callbacks, so it has
    // to be one.
    return activity;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads from the server for the API's current city on every resume.
    presenter.loadFavorites(
        AlleyApi.getInstance().getCity());

    Logger.log(TAG, CallerTag.get());
  }

  @Override
  public void initViews() {
    recyclerView = (RecyclerView)
        rootView.findViewById(R.id.product_recycler_view);

    promptPanel = rootView.findViewById(R.id.prompt_panel);

    progressBar = (ProgressBar)
        rootView.findViewById(R.id.progress_bar);

  }

  @Override
  public void showEmpty() {
    promptPanel.setVisibility(View.VISIBLE);
  }

  @Override
  public void showStore(FavoriteStore store) {
    // Hands the whole parsed response to FavoriteListStatus; the presenter calls this after every
    // "200" response, including an empty list.
    FavoriteListStatus.getInstance().resetFavoriteStores(activity, store);
  }

  @Override
  public void setupButtons() {
    Button goShoppingButton = (Button) rootView.findViewById(
        R.id.go_shopping_button);
    goShoppingButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            NewMainActivity a = (NewMainActivity) getActivity();
            // The cast requires the host activity to be a NewMainActivity; any other host throws
            // ClassCastException on click.
            a.switchFunction(40, null, false);
          }
        });
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void showStoreList(List<FavoriteStore.StoreInfo> stores) {
    // Replaces the adapter's rows with the fetched list; the presenter calls this only when the
    // list is not empty.
    adapter.setStores(stores);
  }

  @Override
  public void removeStore(String id) {
    // Called after a failed removal with the same id, so the adapter marks that store as a
    // favorite again.
    adapter.markFavorite(id);
  }

  @Override
  public void registerReceiver() {

    IntentFilter intentFilter = new IntentFilter();
    // The set-sort action toggles edit mode in the presenter, and intents with either action then
    // go through the content-type check below.
    intentFilter.addAction("action_broadcast_set_sort");
    intentFilter.addAction("action.view.updated");

    updateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, CallerTag.get());

        // The action is checked for null before equals, because an intent can arrive without one.
        if (intent.getAction() != null &&
            intent.getAction().equals("action_broadcast_set_sort")) {
          presenter.toggleEditMode();

        }

        // Runs regardless of the action. Only content type 3 with favorite_type 0 drops the
        // current_product store from the adapter; a missing extra reads as 0 or -1, so nothing is
        // removed.
        int contentType = intent.getIntExtra("RequestContentType", 0);
        if (contentType == 3) {
          String id = intent.getStringExtra("current_product");
          int favoriteType = intent.getIntExtra("favorite_type", -1);
          if (favoriteType == 0) {
            adapter.removeStore(id);
          }
        }
      }
    };

    // Registered on the activity, so it has to be unregistered through the same activity in
    // unregisterReceiver.
    getActivity().registerReceiver(updateReceiver, intentFilter);
  }

  @Override
  public void showError(String status, String message) {
    // getString below needs an attached fragment, so a response arriving after detachment is
    // ignored.
    if (!isAdded()) {
      return;
    }

    // Only one error dialog is shown per activity at a time.
    FragmentActivity fragmentActivity = getActivity();
    if (fragmentActivity != null) {
      BaseActivity bActivity = (BaseActivity) fragmentActivity;
      // isReady stays true after the first dialog until onCreateView clears it, so later errors in
      // that span are dropped.
      if (bActivity.isReady) {
        return;
      }
      bActivity.isReady = true;
    }

    // Status and message are passed as the first and second arguments of the resource format
    // string.
    String errorMsg = String.format(
        getString(R.string.error_format_response_message),
        status, message);

    BaseResponse baseResponse = new BaseResponse();
    baseResponse.setStatus(status);
    baseResponse.setMessage(message);

    // Besides the formatted text, the builder also receives the raw status and message wrapped in
    // a BaseResponse.
    LoginErrorDialogBuilder dlgBuilder = new LoginErrorDialogBuilder(
        activity, baseResponse);

    dlgBuilder.setTitle(getString(R.string.error_error_title));
    dlgBuilder.setMessage(errorMsg);
    dlgBuilder.setPositiveButton(getString(android.R.string.ok), null);
    dlgBuilder.show();
  }

  @Override
  public void addStore(String id) {
    // Called after the server confirms a removal. The row leaves the adapter here, and the
    // presenter then checks whether the list became empty.
    adapter.removeStore(id);

  }

  @Override
  public void hideLoading() {
    progressBar.setVisibility(View.GONE);

  }

  @Override
  public void navigateBack() {
    // Hides the activity progress that navigateHome showed when the removal request started.
    activity.hideProgress();
  }

  @Override
  public void clearList() {
    // Called when the presenter leaves edit mode, just before the current order is sent to the
    // server.
    adapter.exitEditMode();

  }

  @Override
  public List<FavoriteStore.StoreInfo> getStoreInfos() {
    // The presenter reads this list to test for emptiness and to collect store ids, in their
    // current order, for syncing.
    return adapter.getStores();
  }

  @Override
  public void navigateHome() {
    // Shows the activity's progress indicator while a removal request is pending.
    activity.showProgress();
  }

  @Override
  public void unregisterReceiver() {
    if (updateReceiver != null) {
      // Unregisters through the activity, matching where registerReceiver registered.
      getActivity().unregisterReceiver(updateReceiver);
    }
  }

  @Override
  public void showNoItemText() {
    TextView notFound = (TextView)
        rootView.findViewById(R.id.text_no_item);

    notFound.setText(getString(R.string.title_favorite_store_not_found));
  }

  @Override
  public void showLoading() {
    progressBar.setVisibility(View.VISIBLE);

  }

  @Override
  public void refreshList() {
    // Called when the presenter enters edit mode, together with setSwipeEnabled(true).
    adapter.enterEditMode();

  }

  @Override
  public void hidePrompt() {
    promptPanel.setVisibility(View.GONE);

  }

  @Override
  public void setSwipeEnabled(boolean enabled) {
    // isLongPressDragEnabled() reads this field on each call, so toggling takes effect without
    // rebuilding the touch helper.
    editMode = enabled;

  }

  @Override
  public void setupSwipe() {

    // Drag-only callback: long-press moves work only in edit mode, and swipe flags of 0 mean
    // onSwiped is never called.
    ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
      @Override
      public boolean onMove(RecyclerView recyclerView,
          RecyclerView.ViewHolder firstHolder, RecyclerView.ViewHolder secondHolder) {

        // A row can only take the place of a row with the same view type; a mixed move is refused.
        if (firstHolder.getItemViewType() != secondHolder.getItemViewType()) {
          return false;
        }

        // The adapter reorders its own list, and that order is what syncStores later sends.
        // Returning true tells ItemTouchHelper that the move happened.
        adapter.moveItem(firstHolder.getAdapterPosition(), secondHolder.getAdapterPosition());

        return true;
      }

      @Override
      public int getMovementFlags(RecyclerView recyclerView,
          RecyclerView.ViewHolder viewHolder) {
        // Drag up and down only, no swipe.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = 0;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
      }

      @Override
      public boolean isLongPressDragEnabled() {
        return editMode;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int actionState) {
      }

      @Override
      public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        super.onSelectedChanged(viewHolder, swipeDir);
      }

      @Override
      public void clearView(RecyclerView recyclerView,
          RecyclerView.ViewHolder viewHolder) {
        // Only the holder's itemLayout is reset, not the whole item view; every holder has to be a
        // FavoriteViewHolder for this cast.
        final View foregroundView =
            ((FavoriteStoreAdapter.FavoriteViewHolder)viewHolder).itemLayout;

        getDefaultUIUtil().clearView(foregroundView);
      }

      @Override
      public void onChildDraw(Canvas c, RecyclerView recyclerView,
          RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final View foregroundView =
            ((FavoriteStoreAdapter.FavoriteViewHolder)viewHolder).itemLayout;

        // The drag offset dX, dY is applied to itemLayout through the default UI helper, so only
        // that inner layout moves.
        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY,
            actionState, isCurrentlyActive);
      }

      @Override
      public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
          RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final View foregroundView =
            ((FavoriteStoreAdapter.FavoriteViewHolder)viewHolder).itemLayout;

        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY,
            actionState, isCurrentlyActive);
      }

    };

    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
    itemTouchHelper.attachToRecyclerView(recyclerView);
  }
}

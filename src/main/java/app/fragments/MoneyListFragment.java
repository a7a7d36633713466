/*
 * Loads money records into a RecyclerView and, while a stored flag is still true, covers the
 * screen with a tutorial overlay. onCreateView builds the list and the overlay and checks the
 * flag, then onActivityCreated starts the request through readArguments. A shared loading flag
 * links the request and the overlay: progress is held back while the overlay is visible and shown
 * when the overlay is dismissed if the request is still running. MoneyListCallback clears the
 * flag, hides the progress and appends the records to the adapter.
 */
package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.AboutMoneyActivity;
import com.teltatro.alley.AccountActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.MoneyRecordResponse;
import com.teltatro.alley.layout.item.LineDividerDecoration;

import adapter.MoneyRecordAdapter2;
import analytics.EventTracker;
import api.AlleyApi;
import api.BaseCallback;
import json.JsonParser;
import util.AppUtils;
import util.Logger;

public class MoneyListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private MoneyRecordAdapter2 adapter;
    private Button goShoppingButton;
    private RelativeLayout tutorialLayout;
    private ImageView tutorialImage;
    /**
     * True from startDialogLoading until stopDialogLoading; read when the tutorial is dismissed.
     */
    private boolean loading;

    private final String tag = MoneyListFragment.class.getSimpleName();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initCallbacks();
        initViews();
        readArguments();
    }

    public boolean isTutorialShown() {
        // Returns true until onCreateView writes false after showing the tutorial, so a true
        // result means the tutorial is still due.
        return AppUtils.getBoolean("pref_money_record_tutorial", true, activity);
    }

    public void adjustTutorialImageHeight() {
        // Half of the screen width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int viewWidth = displayMetrics.widthPixels;
        // The height is half the screen width in pixels, e.g. a display 1080 pixels wide gives a
        // 540-pixel image.
        double newHeight = viewWidth / 2.0f;

        tutorialImage.getLayoutParams().height = (int) newHeight;
    }

    public void startDialogLoading() {
        Logger.log(tag, "startDialogLoading");
        loading = true;
        // No progress is shown while the overlay covers the screen; setupTutorial's click handler
        // calls this again after dismissal.
        if (tutorialLayout.getVisibility() != View.VISIBLE) {
            activity.showProgress();
        }
    }

    public void stopDialogLoading() {
        Logger.log(tag, "stopDialogLoading");
        loading = false;
        activity.hideProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_infomation, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.money_list_fragment, container, false);
        // Both setup calls must come before the tutorial check, which uses tutorialImage,
        // tutorialLayout and recyclerView.
        setupRecyclerView();
        setupTutorial();

        if (isTutorialShown()) {
            adjustTutorialImageHeight();
            tutorialLayout.setVisibility(View.VISIBLE);
            recyclerView.setEnabled(false);
            // The flag is written as soon as the overlay is displayed, so the overlay does not
            // appear again even if the user leaves without tapping it.
            AppUtils.putBoolean("pref_money_record_tutorial", false, activity);
        }
        return rootView;
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Uri imageUri,
                                  String picturePath) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_info) {
            Intent intent = new Intent(activity, AboutMoneyActivity.class);
            intent.putExtra("title", getString(R.string.menu_about_money));
            startActivity(intent);

            EventTracker.logSelectContentType("返利金_點選關於返利金");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initViews() {
        super.initViews();
        // Lets onCreateOptionsMenu add the info item, whose tap opens AboutMoneyActivity and logs
        // an analytics event.
        setHasOptionsMenu(true);

        goShoppingButton = rootView.findViewById(R.id.go_shopping_button);
        goShoppingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AccountActivity) getActivity()).navigateTo(1, null, false);
            }
        });
        // The click listener is wired, but the button starts hidden.
        goShoppingButton.setVisibility(View.GONE);
    }

    @Override
    public void readArguments() {
        super.readArguments();

        Logger.log(tag, "loadOrderList()");
        startDialogLoading();
        AlleyApi.getInstance().getMoneyRecords(new MoneyListCallback());
    }

    @Override
    public void initCallbacks() {
    }

    public void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        LineDividerDecoration lineDecoration = new LineDividerDecoration(getActivity());
        recyclerView.addItemDecoration(lineDecoration);
        adapter = new MoneyRecordAdapter2(getActivity());
        recyclerView.setAdapter(adapter);
    }

    public void setupTutorial() {
        tutorialImage = rootView.findViewById(R.id.tutorial_image);
        tutorialLayout = rootView.findViewById(R.id.money_tutorial);
        tutorialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialLayout.setVisibility(View.GONE);
                recyclerView.setEnabled(true);

                // Shows progress only if the request has not finished; once a callback has run,
                // loading is false and nothing appears.
                if (loading) {
                    startDialogLoading();
                }
            }
        });
    }

    private class MoneyListCallback extends BaseCallback {

        MoneyListCallback() {
            super(MoneyListFragment.this.activity);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            // Clears the loading flag too, so dismissing the tutorial shows no progress after this.
            stopDialogLoading();
            super.onError(errorCode, errorMessage);
        }

        @Override
        public void onSuccess2(String raw) {
            Logger.info(tag, getErrorCode() + " onSuccess() " + raw);

            stopDialogLoading();
            MoneyRecordResponse moneyRecordResponse = new JsonParser().parse(
                    raw, MoneyRecordResponse.class);

            // A non-200 status or missing items leave the list and the no_product view as they
            // were, with progress already hidden.
            if (!moneyRecordResponse.getStatus().equals("200")
                    || moneyRecordResponse.getItems() == null) {
                return;
            }

            // Records are appended to whatever the adapter already holds, and no_product is hidden
            // only when at least one record arrived.
            adapter.addRecords(moneyRecordResponse.getItems());
            if (moneyRecordResponse.getItems().size() > 0) {
                rootView.findViewById(R.id.no_product).setVisibility(View.GONE);
            }
        }
    }
}

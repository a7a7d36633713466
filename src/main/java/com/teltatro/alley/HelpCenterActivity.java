/*
 * Shows help entries fetched for an optional question id, titled by an optional title; both are
 * read from intent extras that start sets. Each instance pushes itself onto HelpCenterStack when
 * created. The fetch shows a progress view. On success, unless the activity is finishing, it
 * parses the JSON with Gson and installs a HelpAdapter with line dividers when the status is
 * "200".
 */
package com.teltatro.alley;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.teltatro.alley.data.HelpResponse;
import com.teltatro.alley.layout.item.LineDividerDecoration;

import adapter.HelpAdapter;

import api.AlleyApi;

import app.callback.ResponseHandler;

import app.checkout.HelpCenterStack;

import util.CallerTag;
import util.Logger;

public class HelpCenterActivity extends BaseActivity {
    private final static String TAG = HelpCenterActivity.class.getSimpleName();

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_center_activity);
        currentActivity =this;
        // The activity registers itself on the shared stack every time onCreate runs.
        HelpCenterStack.getInstance().push(this);
        setToolbarTitle(R.string.function_help_center);

        initRecyclerView();

        loadHelpList();
    }


    private void loadHelpList() {
        String question_id = getIntent().getStringExtra("question_id");
        String title = getIntent().getStringExtra("title");

        // A missing question id becomes an empty string, so the request always carries a value.
        if (question_id == null) {
            question_id = "";
        }

        // Only a non-empty title replaces the toolbar text; otherwise the help-center string set
        // in onCreate stays.
        if (title != null && !title.isEmpty()) {
            setupToolbar(title);
        }

        showProgressView();

        AlleyApi.getInstance().getHelpList(question_id, "", new ResponseHandler() {
            @Override
            public void onSuccess(String json) {
                // A reply that arrives after the activity started finishing is dropped before any
                // view is touched.
                if (isFinishing()) {
                    return;
                }

                hideProgressView();
                Gson jsonParser = new Gson();
                HelpResponse helpResponse = jsonParser.fromJson(json, HelpResponse.class);
                // The list size is read before the status check, so getList has to be non-null
                // even in a reply that is not "200".
                int arraySize = helpResponse.getList().size();
                Logger.debug(TAG, CallerTag.get() + arraySize);
                if (helpResponse.getStatus().equals("200")) {
                    HelpAdapter helpAdapter = new HelpAdapter(currentActivity, helpResponse.getList());
                    recyclerView.setAdapter(helpAdapter);
                    // The divider is added on each successful load; loadHelpList is called only
                    // from onCreate, so that happens at most once per instance.
                    recyclerView.addItemDecoration(new LineDividerDecoration(currentActivity));
                }
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(currentActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, CallerTag.get());
    }


    /**
     * Packs the id and title under the same keys loadHelpList reads. Either may be null, because
     * loadHelpList handles a null id and a null title.
     */
    public static void start(Context context, String question_id, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("question_id", question_id);
        bundle.putString("title", title);
        Logger.debug(TAG, CallerTag.get() + question_id);
        Intent intent = new Intent(context, HelpCenterActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}

/*
 * Shows an event page with a product list, a booking button and a like button. On creation it
 * binds views, shows a progress view that a posted Runnable hides after one second, and runs a
 * product search with fixed parameters. ProductListCallback parses the reply and passes the items
 * to the RecommendAdapter when the status is "200". The booking button opens a dialog that asks
 * for a store ID; its OK action loads a join page for that ID into a WebBottomSheetDialog.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.data.ListProductResponse;

import adapter.RecommendAdapter;

import api.AlleyApi;

import app.callback.ResponseHandler;

import app.dialog.WebBottomSheetDialog;

import util.JsonProductParser;

import json.StringJsonReader;

public class EventActivity extends BaseActivity {
    private final String tag = EventActivity.class.getSimpleName();
    private View progressView;
    private Button bookingButton;
    private ImageButton likeButton;

    private RecommendAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_activity);
        initViews();
        loadProducts();
    }

    private void loadProducts(){
        showProgressView();

        // Every search parameter is fixed: the first page (offset 0) of 25 results, sorted by
        // distance ascending, in category "0".
        String search_term = "甜點";
        String theSort = "distance" ;
        String theOrder = "asc";
        String category = "0";
        int countOffset =0;
        int pageSize = 25;
        // Results arrive in ProductListCallback, which writes to adapter, so initViews must
        // already have created it.
        AlleyApi.getInstance().searchProducts(search_term,theSort,theOrder,category,countOffset,pageSize, new ProductListCallback());
    }

    private void initViews(){
        progressView = findViewById(R.id.event_activity_progress_view);
        progressView.setVisibility(View.VISIBLE);
        // This hides event_activity_progress_view after 1000 ms, independent of when the search
        // completes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
            }
        }, 1000);
        bookingButton = findViewById(R.id.event_activity_booking_button);
        bookingButton.setOnClickListener(clickListener);
        likeButton = findViewById(R.id.event_activity_like_button);
        likeButton.setOnClickListener(clickListener);
        RecyclerView recyclerView = findViewById(R.id.product_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(currentActivity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecommendAdapter(currentActivity);
        recyclerView.setAdapter(adapter);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons are matched by identity against the stored fields.
            if(v == bookingButton){
                showStoreIdDialog();
            }else if(v == likeButton){

            }
        }
    };


    private class ProductListCallback extends ResponseHandler {

        @Override
        public void onSuccess(String json) {
            // The parser takes both a reader over the JSON and the raw text. Its result is cast,
            // so it has to be a ListProductResponse or null.
            ListProductResponse listProductResponse = (ListProductResponse) JsonProductParser.parse(new StringJsonReader(json), json);

            // A null result or a status other than "200" leaves the list unchanged, but the
            // progress view is still hidden below.
            if(listProductResponse != null && listProductResponse.getStatus().equals("200")) {
                adapter.setProducts(listProductResponse.getItems());
            }

            hideProgressView();
        }
    }

    private void showStoreIdDialog() {
        AlertDialog.Builder builder  = new AlertDialog.Builder(currentActivity);
        builder.setTitle("測試");
        builder.setMessage("請輸入商店ID");
        final EditText editText = new EditText(this);
        editText.setHint("請輸入商店ID");
        builder.setView(editText);
        builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
            // Inside the lambda, this is the enclosing activity, so the sheet is created with the
            // activity as its context.
            WebBottomSheetDialog dialogSheet = new WebBottomSheetDialog(this);

            // The typed store ID is appended to the join path exactly as entered.
            dialogSheet.loadUrl("http://sandbox.example/storemember/join/" + editText.getText().toString());
            dialogSheet.show();
        });
        builder.show();
    }
}

/*
 * Lists the escrow tickets for the order passed in the intent. The response JSON is parsed with
 * Gson, and only the first item's tickets are used; each ticket is given that item's interval
 * before the list goes to the adapter. Any other successful reply shows the same prompt dialog
 * instead.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.teltatro.alley.data.Escrow;
import com.teltatro.alley.data.EscrowInfo;
import com.teltatro.alley.data.EscrowListResponse;
import com.teltatro.alley.data.Order;

import java.util.ArrayList;

import adapter.EscrowAdapter;

import api.AlleyApi;

import app.callback.ResponseHandler;

public class EscrowActivity extends BaseActivity {
    private final String tag = EscrowActivity.class.getSimpleName();

    private Context context;
    private EscrowAdapter adapter;
    private Order order;

    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.escrow_activity);
        context = this;

        setToolbarTitle(R.string.function_escrow);
        // Order matters: initRecyclerView assigns progressView and adapter, and loadEscrow uses
        // both.
        initRecyclerView();
        loadEscrow();
    }

    private void loadEscrow(){
        progressView.setVisibility(View.VISIBLE);
        order = getIntent().getExtras().getParcelable("current_order");
        // The request is keyed by the order's product order id, read from the same "current_order"
        // extra.
        AlleyApi.getInstance().getEscrowList(order.getProductOrderId(), new ResponseHandler(){
            @Override
            public void onError(String errorCode, String errorMessage) {
                super.onError(errorCode, errorMessage);
                progressView.setVisibility(View.GONE);

            }
            @Override
            public void onSuccess(String json) {
                progressView.setVisibility(View.GONE);

                Gson parser = new Gson();
                EscrowListResponse escrowListResponse = parser.fromJson(json, EscrowListResponse.class);
                // Success needs status "200" and a non-empty item list; when several items come
                // back, only index 0 is read.
                if(escrowListResponse.getStatus().equals("200") && !escrowListResponse.getItems().isEmpty()){
                    EscrowInfo escrowInfo = escrowListResponse.getItems().get(0);
                    if(escrowInfo.getTicketList() != null){
                        ArrayList<Escrow> data = new ArrayList<>();
                        for(Escrow ticket: escrowInfo.getTicketList()){
                            // Each ticket receives the parent item's interval, because the adapter
                            // is given the tickets alone.
                            String interval = escrowInfo.getInterval();
                            ticket.setInterval(interval);
                            data.add(ticket);
                        }
                        adapter.setEscrows(data);
                    }else{
                        (new AlertDialog.Builder(context))
                                .setTitle(R.string.message_prompt)
                                .setMessage("信託需一～二個工作天\n完成後即可查詢信託資訊")
                                .setPositiveButton("確定",  null)
                                .show();
                    }

                }else{
                    (new AlertDialog.Builder(context))
                            .setTitle(R.string.message_prompt)
                            .setMessage("信託需一～二個工作天\n完成後即可查詢信託資訊")
                            .setPositiveButton("確定",  null)
                            .show();
                }
            }
        });
    }

    private void initRecyclerView(){
        RecyclerView recyclerView = findViewById(R.id.escrow_view_holder);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new EscrowAdapter(this);
        recyclerView.setAdapter(adapter);

        progressView = findViewById(R.id.progress_view);
    }
}

package records;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.R;
import com.teltatro.alley.data.PrepayRecordListResponse;

import adapter.PrepayRecordAdapter;
import api.AlleyApi;
import api.BaseCallback;
import app.fragments.BaseFragment;
import json.JsonParser;

/**
 * The member's prepaid money by store, for functions 44 (prepay records) and 45 (meal records) of
 * BaseActivity, which differ only in the title they pass: each store's balance, the giveaways
 * about to expire and the records of money added and spent.
 */
public class PrepayRecordFragment extends BaseFragment {

    private PrepayRecordAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.prepay_record_fragment, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new PrepayRecordAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        readArguments();
    }

    @Override
    public void readArguments() {
        super.readArguments();
        activity.showProgress();
        AlleyApi.getInstance().getPrepayRecords(new BaseCallback(activity) {
            @Override
            public void onSuccess2(String response) {
                activity.hideProgress();
                PrepayRecordListResponse records = new JsonParser().fromJson(response, PrepayRecordListResponse.class);
                if (records.getStatus().equals("200")) {
                    adapter.setRecords(records.getItems());
                }
            }
        });
    }
}

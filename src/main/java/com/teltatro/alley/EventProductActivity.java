/*
 * Activity for the event ticket detail screen: after the base class's restore and deep-link
 * handling, it inflates its layout and titles the toolbar from a string resource.
 */
package com.teltatro.alley;

import android.os.Bundle;

public class EventProductActivity extends BaseActivity {

    private void initEventViews() {

    }

    private void bindEventData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        setContentView(R.layout.event_product_activity);

        initEventViews();
        setToolbarTitle(R.string.function_event_ticket_detail);
        bindEventData();
    }
}

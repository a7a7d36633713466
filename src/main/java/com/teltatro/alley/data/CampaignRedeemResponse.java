/*
 * Extends BaseResponse with a list of CampaignRedeem entries and a total held as text rather than
 * a number, so callers must parse it.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class CampaignRedeemResponse extends BaseResponse {
    protected ArrayList<CampaignRedeem> items;
    protected String total;

    public ArrayList<CampaignRedeem> getItems() {
        return items;
    }

    public String getTotal() {
        return total;
    }

    public void setItems(ArrayList<CampaignRedeem> items) {
        this.items = items;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}

package com.teltatro.alley.data;

/**
 * A store's AlleyPay campaign; status 1 means it runs.
 */
public class CampaignDiscount {
    private int status;

    public int getStatus() {
        return status;
    }
}

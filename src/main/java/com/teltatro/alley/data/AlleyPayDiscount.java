/*
 * Serializable per-store discount bundle grouping campaign, credit-card and point discount lists
 * with the store id and name and an int invoice flag. Every field has a plain getter and setter;
 * the lists are stored and returned by reference, with no copying or null checks.
 */
package com.teltatro.alley.data;

import java.io.Serializable;
import java.util.ArrayList;

public class AlleyPayDiscount implements Serializable {
    private ArrayList<CampaignDiscount> campaign;
    private ArrayList<CreditCardDiscount> card;
    private ArrayList<PointDiscount> point;
    private String storeId;
    private String storeName;
    /**
     * A plain int, so it reads 0 when never set; this class attaches no meaning to particular
     * values.
     */
    private int useInvoice;

    public ArrayList<CampaignDiscount> getCampaign() {
        return campaign;
    }

    public ArrayList<CreditCardDiscount> getCard() {
        return card;
    }

    public ArrayList<PointDiscount> getPoint() {
        return point;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public int getUseInvoice() {
        return useInvoice;
    }

    public void setCampaign(ArrayList<CampaignDiscount> campaign) {
        this.campaign = campaign;
    }

    public void setCard(ArrayList<CreditCardDiscount> card) {
        this.card = card;
    }

    public void setPoint(ArrayList<PointDiscount> point) {
        this.point = point;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setUseInvoice(int useInvoice) {
        this.useInvoice = useInvoice;
    }
}

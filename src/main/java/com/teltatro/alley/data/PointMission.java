/*
 * Groups point missions into an info object and two lists that Gson fills from the JSON keys
 * FB_CHECKIN and OTHERS named in the SerializedName annotations. Both lists start empty, so a
 * response without those keys leaves empty lists rather than null.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class PointMission {
    private Info info;

    @SerializedName("FB_CHECKIN")
    private ArrayList<FBCheckIn> fbCheckIns = new ArrayList<>();

    @SerializedName("OTHERS")
    private ArrayList<Others> others = new ArrayList<>();

    public ArrayList<FBCheckIn> getFbCheckIns() {
        return fbCheckIns;
    }

    public Info getInfo() {
        return info;
    }

    public ArrayList<Others> getOthers() {
        return others;
    }

    /**
     * Passing null replaces the initial empty list, after which getFbCheckIns returns null.
     */
    public void setFbCheckIns(ArrayList<FBCheckIn> fbCheckIns) {
        this.fbCheckIns = fbCheckIns;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void setOthers(ArrayList<Others> others) {
        this.others = others;
    }
}

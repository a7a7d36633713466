package com.teltatro.alley.data;

import java.util.ArrayList;

import xb.c_2;

/**
 * Both lists start empty, so their getters return non-null unless a setter passes null. info has
 * no default and may be null.
 */
public class PointMission {
    private Info info;

    @c_2("FB_CHECKIN")
    private ArrayList<FBCheckIn> fbCheckIns = new ArrayList<>();

    @c_2("OTHERS")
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

package com.teltatro.alley.data;

/**
 * A check-in mission on a store's Facebook page.
 */
public class FBCheckIn {
    private String missionId;
    private String fbFansId;

    public String getMissionId() {
        return missionId;
    }

    public String getFbFansId() {
        return fbFansId;
    }
}

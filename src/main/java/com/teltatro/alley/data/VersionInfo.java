/*
 * Holds app version data read from the JSON keys named in its @SerializedName annotations,
 * exposing the version codes as ints and the force flag as a boolean.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

import app.checkout.NumberUtils;

public class VersionInfo implements Serializable {
    @SerializedName("var_android")
    private String versionCode;
    @SerializedName("var_name_android")
    private String versionName;
    @SerializedName("android_force_update")
    private int forceUpdate;
    @SerializedName("min_version_android")
    private String minVersionAndroid;

    public int getMinVersionCode(){
        // A missing field yields -1 instead of passing null to parseInt.
        if (minVersionAndroid != null) {
            return NumberUtils.parseInt(minVersionAndroid);
        }else{
            return -1;
        }
    }

    public int getVersionCode(){
        if (versionCode!=null){
            return NumberUtils.parseInt(versionCode);
        }else {
            return -1;
        }
    }

    public String getVersionName(){
        return versionName;
    }

    public boolean isForceUpdate(){
        // Any positive value counts as forced: 1 gives true, while 0 or a negative value gives
        // false.
        return forceUpdate > 0;
    }
}

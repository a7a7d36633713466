/*
 * Turns a login response held as JSON into ContentValues. It uses the first item's keys to choose
 * between a token result and an email, phone and old-token result. getContentValues decides the
 * case, and each private helper rebuilds its values from the parent's and reparses the response. A
 * non-200 status yields the "retrieve fail" marker under token.
 */
package com.teltatro.alley.data;

import android.content.ContentValues;

import com.teltatro.android.data.JsonDataHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginReturnDataAdapter extends JsonDataHolder {
    public LoginReturnDataAdapter(JSONObject jsonData) {
        super(jsonData);
    }

    /**
     * Used when the first item has a token: adds that token to the parent's values; if the token
     * lookup throws, nothing is added and the trace is printed.
     */
    private ContentValues getContentValuesMerged() {
        ContentValues contentValues = super.getContentValues();
        try {
            String token = "";
            if (200 == mJsonData.getInt("status")) {
                JSONArray array = mJsonData.getJSONArray("items");
                JSONObject jsonObject = (JSONObject)array.get(0);
                token = jsonObject.getString("token");
            } else {
                token = "retrieve fail";
            }

            contentValues.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentValues;
    }

    /**
     * Used when the first item has oldToken but no token: adds email, phone and oldToken in that
     * order, so a missing phone leaves email already added when the exception stops the rest.
     */
    private ContentValues getContentValuesNotMerge() {
        ContentValues contentValues = super.getContentValues();
        try {
            if (200 == mJsonData.getInt("status")) {
                JSONArray array = mJsonData.getJSONArray("items");
                JSONObject jsonObject = (JSONObject)array.get(0);
                contentValues.put("email", jsonObject.getString("email"));
                contentValues.put("phone", jsonObject.getString("phone"));
                contentValues.put("oldToken", jsonObject.getString("oldToken"));
            } else {
                contentValues.put("token", "retrieve fail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentValues;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        try {
            // A missing status or an empty items array throws JSONException, which is caught below
            // and leaves the parent's values unchanged.
            if (200 == mJsonData.getInt("status")) {
                JSONArray array = mJsonData.getJSONArray("items");
                JSONObject jsonObject = (JSONObject)array.get(0);
                // A first item with neither key falls through, and the parent's values are
                // returned as they are.
                if (jsonObject.has("token")) {
                    contentValues = getContentValuesMerged();
                } else if (jsonObject.has("oldToken")) {
                    contentValues = getContentValuesNotMerge();
                }
            } else {
                contentValues.put("token", "retrieve fail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentValues;
    }

}

/*
 * Turns entries of a JSON array into ContentValues. For each entry it pulls the element's nested
 * "scoreLevel" object and runs the inherited JsonDataHolder conversion on it.
 */
package com.teltatro.alley.data;

import android.content.ContentValues;

import com.teltatro.android.data.JsonDataHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreLevelReturnDataAdapter extends JsonDataHolder {

    public ScoreLevelReturnDataAdapter(JSONArray jsonArray) {
        super(jsonArray);
    }

    public ScoreLevelReturnDataAdapter(JSONObject jsonObject) {
        super(jsonObject);
    }

    public ContentValues getContentValues(int index) {
        // An out-of-range index, or an element lacking a scoreLevel object, yields null instead of
        // throwing.
        if (index >= 0 && index < getDataArraySize()) {
            try {
                JSONObject jsonObject = (JSONObject) mJsonArray.get(index);
                JSONObject scoreLevelObject = jsonObject.getJSONObject("scoreLevel");
                // Must come before super.getContentValues(), so that the inherited conversion
                // works from this nested object rather than the whole element.
                setJsonData(scoreLevelObject);
                return super.getContentValues();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}

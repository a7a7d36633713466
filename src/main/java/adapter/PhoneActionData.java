/*
 * Builds the key/value pairs for a phone-action response on top of the parent's values. With
 * status 200 it reads the first entry of "items", adding "action" only when it is non-null and
 * always adding "phone". Any other status puts "retrieve fail" as the action. A JSON error is
 * printed, and the pairs collected up to that point are still returned.
 */
package adapter;

import android.content.ContentValues;

import com.teltatro.android.data.JsonDataHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneActionData extends JsonDataHolder {

    public PhoneActionData(JSONObject jsonData) {
        super(jsonData);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues pair = super.getContentValues();
        try {
            if (200 == mJsonData.getInt("status")) {
                JSONArray items = mJsonData.getJSONArray("items");
                // An empty or missing "items" array throws JSONException here, so only the
                // parent's values come back.
                JSONObject itemData = (JSONObject) items.get(0);


                if (itemData.isNull("action") == false)
                    pair.put("action", itemData.getString("action"));
                pair.put("phone", itemData.getString("phone"));

            } else {
                pair.put("action", "retrieve fail");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pair;
    }
}

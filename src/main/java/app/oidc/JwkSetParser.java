/*
 * Builds a JwkSet from a JSON object whose "keys" array holds one object per key, turning each
 * entry into a JwkSet.Key in array order.
 */
package app.oidc;

import java.util.ArrayList;
import java.util.List;

import app.model.JwkSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JwkSetParser extends JsonResponseParser<JwkSet> {

    @Override
    protected JwkSet parseJson(JSONObject root) throws JSONException {
        List<JwkSet.Key> keys = new ArrayList<>();

        JSONArray array = root.getJSONArray("keys");
        // Every field is read with getString, so an entry that lacks any of kty, alg, use, kid,
        // crv, x or y throws JSONException, which the base class turns into IOException. An empty
        // array yields a set with no keys.
        for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.getJSONObject(i);
            keys.add(new JwkSet.Key.Builder()
                    .keyType(value.getString("kty"))
                    .algorithm(value.getString("alg"))
                    .use(value.getString("use"))
                    .keyId(value.getString("kid"))
                    .curve(value.getString("crv"))
                    .x(value.getString("x"))
                    .y(value.getString("y"))
                    .build());
        }

        return new JwkSet.Builder().keys(keys).build();
    }
}

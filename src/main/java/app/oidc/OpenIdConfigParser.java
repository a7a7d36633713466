/*
 * Maps an OpenID Connect discovery document to an OpenIdConfiguration, copying four string fields
 * directly and turning three arrays into lists through JsonArrayUtil.
 */
package app.oidc;

import app.model.OpenIdConfiguration;
import app.util.JsonArrayUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenIdConfigParser extends JsonResponseParser<OpenIdConfiguration> {

    @Override
    protected OpenIdConfiguration parseJson(JSONObject root) throws JSONException {
        // All seven fields are read with getString or getJSONArray, so any absent field raises
        // JSONException and the base class rethrows it as IOException.
        return new OpenIdConfiguration.Builder()
                .issuer(root.getString("issuer"))
                .authorizationEndpoint(root.getString("authorization_endpoint"))
                .tokenEndpoint(root.getString("token_endpoint"))
                .jwksUri(root.getString("jwks_uri"))
                .responseTypesSupported(JsonArrayUtil.toList(root.getJSONArray("response_types_supported")))
                .subjectTypesSupported(JsonArrayUtil.toList(root.getJSONArray("subject_types_supported")))
                .idTokenSigningAlgValuesSupported(JsonArrayUtil.toList(root.getJSONArray("id_token_signing_alg_values_supported")))
                .build();
    }
}

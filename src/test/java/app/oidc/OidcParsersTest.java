/*
 * Plain JUnit tests of JwkSetParser and OpenIdConfigParser, each of which reads a JSON body from
 * an InputStream into a model object. The test bodies are written with single quotes for
 * readability and converted to valid JSON before parsing.
 */
package app.oidc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.JwkSet;
import app.model.OpenIdConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.Test;

public class OidcParsersTest {

    /**
     * Replaces every single quote with a double quote and encodes the result as UTF-8, so test
     * JSON cannot contain a literal apostrophe.
     */
    private static InputStream body(String json) {
        return new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void jwkSetGivesEveryKeyWithItsFields() throws IOException {
        // The two EC signing keys differ only in kid, x and y. Checking the second key therefore
        // shows that keys are neither merged nor overwritten.
        JwkSet set = new JwkSetParser().parse(body("{'keys':["
                + "{'kty':'EC','alg':'ES256','use':'sig','kid':'k1','crv':'P-256','x':'x1','y':'y1'},"
                + "{'kty':'EC','alg':'ES256','use':'sig','kid':'k2','crv':'P-256','x':'x2','y':'y2'}]}"));

        assertEquals(2, set.keys.size());
        JwkSet.Key second = set.keys.get(1);
        // Each JSON member maps to a spelled-out field: kty to keyType, alg to algorithm, kid to
        // keyId and crv to curve.
        assertEquals(Arrays.asList("EC", "ES256", "sig", "k2", "P-256", "x2", "y2"), Arrays.asList(
                second.keyType, second.algorithm, second.use, second.keyId, second.curve, second.x, second.y));
    }

    @Test
    public void keyWithoutAFieldFailsTheWholeSetAsIOException() {
        try {
            // The only key has no y. The parser must reject the whole set rather than skip that
            // key, and report the failure as an IOException that wraps a JSONException.
            new JwkSetParser().parse(body("{'keys':[{'kty':'EC','alg':'ES256','use':'sig','kid':'k1','crv':'P-256','x':'x1'}]}"));
            // This line is reached only if parse returns, which counts as a failure.
            // AssertionError is not an IOException, so the catch below does not swallow it.
            throw new AssertionError("parsed a key without y");
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof JSONException);
        }
    }

    @Test
    public void openIdConfigurationGivesEndpointsAndLists() throws IOException {
        // Snake_case member names map to camelCase fields, and each JSON array becomes a list that
        // keeps its original order.
        OpenIdConfiguration config = new OpenIdConfigParser().parse(body("{"
                + "'issuer':'https://id.example','authorization_endpoint':'https://id.example/authorize',"
                + "'token_endpoint':'https://id.example/token','jwks_uri':'https://id.example/certs',"
                + "'response_types_supported':['code'],'subject_types_supported':['pairwise','public'],"
                + "'id_token_signing_alg_values_supported':['ES256']}"));

        assertEquals("https://id.example", config.issuer);
        assertEquals("https://id.example/authorize", config.authorizationEndpoint);
        assertEquals("https://id.example/token", config.tokenEndpoint);
        assertEquals("https://id.example/certs", config.jwksUri);
        assertEquals(Arrays.asList("code"), config.responseTypesSupported);
        assertEquals(Arrays.asList("pairwise", "public"), config.subjectTypesSupported);
        assertEquals(Arrays.asList("ES256"), config.idTokenSigningAlgValuesSupported);
    }
}

/*
 * Base for JSON parsers: parse reads the stream into a JSONObject through JsonStreamReader and
 * hands it to the subclass's parseJson. It wraps any JSONException in an IOException, so callers
 * only have to handle IO failures.
 */
package app.oidc;

import java.io.IOException;
import java.io.InputStream;

import app.parsing.JsonStreamReader;
import app.parsing.ResponseParser;
import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonResponseParser<T> implements ResponseParser<T> {

    private final JsonStreamReader reader;

    JsonResponseParser() {
        this(new JsonStreamReader());
    }

    /**
     * Takes a given reader; the no-argument constructor creates a default JsonStreamReader.
     */
    JsonResponseParser(JsonStreamReader reader) {
        this.reader = reader;
    }

    @Override
    public T parse(InputStream content) throws IOException {
        try {
            return parseJson(reader.read(content));
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    abstract T parseJson(JSONObject root) throws JSONException;
}

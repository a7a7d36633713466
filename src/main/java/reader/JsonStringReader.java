package reader;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;

/**
 * Gson's streaming reader over a whole response body, for a product detail body.
 */
public class JsonStringReader extends JsonReader {

    public JsonStringReader(String json) {
        super(new StringReader(json));
    }
}

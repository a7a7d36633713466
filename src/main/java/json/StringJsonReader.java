package json;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;

/**
 * Gson's streaming reader over a whole response body, for a product list body.
 */
public class StringJsonReader extends JsonReader {

    public StringJsonReader(String json) {
        super(new StringReader(json));
    }
}

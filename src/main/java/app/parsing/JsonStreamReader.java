/*
 * Copies the stream into memory 4096 bytes at a time until read returns -1, then decodes it as
 * UTF-8 and parses it; the stream is not closed here.
 */
package app.parsing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a whole stream as UTF-8 text holding one JSON object.
 */
public class JsonStreamReader {

    public JSONObject read(InputStream content) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = content.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Text that is not a single JSON object throws JSONException.
        return new JSONObject(out.toString("UTF-8"));
    }
}

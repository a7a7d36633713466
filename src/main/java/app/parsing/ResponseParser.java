package app.parsing;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a response body into a value.
 */
public interface ResponseParser<T> {

    T parse(InputStream content) throws IOException;
}

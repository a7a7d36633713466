/*
 * Response parser that ignores the body entirely and returns one shared placeholder object on
 * every call.
 */
package app.oidc;

import java.io.InputStream;

import app.parsing.ResponseParser;

public class EmptyResponseParser implements ResponseParser<Object> {

    private static final Object EMPTY = new Object();

    @Override
    public Object parse(InputStream content) {
        // Nothing to do.
        return EMPTY;
    }
}

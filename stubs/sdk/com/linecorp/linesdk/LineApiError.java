// Stand-in for com.linecorp.linesdk.LineApiError (LINE SDK for Android 5.x), which no registry
// serves: the error details of a LINE API response.
package com.linecorp.linesdk;

public class LineApiError {
    public static final LineApiError DEFAULT = new LineApiError();
}

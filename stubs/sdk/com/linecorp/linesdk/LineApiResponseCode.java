// Stand-in for com.linecorp.linesdk.LineApiResponseCode (LINE SDK for Android 5.x), which no
// registry serves.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    INTERNAL_ERROR
}

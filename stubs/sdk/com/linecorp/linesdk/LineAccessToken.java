// Stand-in for com.linecorp.linesdk.LineAccessToken (LINE SDK for Android 5.x), which no registry
// serves.
package com.linecorp.linesdk;

import java.io.Serializable;

public class LineAccessToken implements Serializable {
    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}

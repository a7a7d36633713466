// Stand-in for com.linecorp.linesdk.LineProfile (LINE SDK for Android 5.x), which no registry
// serves: the signed-in user, by id.
package com.linecorp.linesdk;

import java.io.Serializable;

public class LineProfile implements Serializable {
    private final String userId;

    public LineProfile(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}

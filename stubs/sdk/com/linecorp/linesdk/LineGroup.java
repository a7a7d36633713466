// Stand-in for com.linecorp.linesdk.LineGroup (LINE SDK for Android 5.x), which no registry
// serves. The app names the type only.
package com.linecorp.linesdk;

public class LineGroup {
}

package util;

/**
 * Names the method that asks, as "method() ", for the start of a log message.
 */
public final class CallerTag {

    private CallerTag() {
    }

    public static String get() {
        // [0] getStackTrace, [1] caller(), [2] get, [3] the method that asks
        return caller();
    }

    private static String caller() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        return stack.length > 3 ? stack[3].getMethodName() + "() " : "";
    }
}

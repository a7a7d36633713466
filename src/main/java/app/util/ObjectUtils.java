/*
 * Returns the first argument unless it is null, otherwise the second.
 */
package app.util;

public final class ObjectUtils {

  public static <T> T firstNonNull(T ifNotNull, T ifNull) {
    if (ifNotNull != null) {
      return ifNotNull;
    }

    return ifNull;
  }
}

package app.util;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utilities for Uri building.
 */
public final class UriUtils {

  /**
   * URI builder with query parameters.
   */
  public static Uri.Builder appendQueryParams(Uri.Builder builder, Map<String, String> queryParams) {
    // Parameters are appended in map iteration order; maps from mapOf keep argument order.
    for ( Map.Entry<String, String> entry: queryParams.entrySet() ) {
      builder.appendQueryParameter(entry.getKey(), entry.getValue());
    }
    return builder;
  }

  /**
   * Add query parameters.
   */
  public static Uri addQueryParams(Uri uri, Map<String, String> queryParams) {
    // Passes no paths, so this only copies uri into a builder.
    Uri.Builder builder = appendPathsBuilder(uri);
    builder = appendQueryParams(builder, queryParams);
    return builder.build();
  }

  /**
   * Build URI with query parameters.
   */
  public static Uri buildUriWithParams(String uriString, Map<String,String> queryParams) {
    Uri uri = Uri.parse(uriString);
    uri = addQueryParams(uri, queryParams);
    return uri;
  }

  /**
   * Helper function to generate a keypair-value parameter map for query parameters
   * Query parameters are key value pairs, such as {@code order=asc&key=value}
   * @param keyValues list of keys and values. An argument list of String is
   *                      transformed into a {@code Map<String,String>}
   * @return map containing query parameter key-value pairs.
   */
  public static Map<String, String> mapOf(String... keyValues){
    // mapOf("order", "asc", "key", "value") gives {order=asc, key=value}. A repeated key keeps its
    // first position but takes the last value.
    if ( keyValues.length % 2 != 0) { throw new IllegalArgumentException("Odd number of key and Value");}
    Map<String,String> result = new LinkedHashMap<>();
    for (int i = 0; i < keyValues.length; i+=2) {
      result.put(keyValues[i], keyValues[i+1]);
    }
    return result;
  }

  /**
   * Appends paths to the given URI
   */
  public static Uri appendPaths(Uri uri, String... paths) {
    Uri.Builder builder = appendPathsBuilder(uri, paths);
    return builder.build();
  }

  /**
   * Appends to an existing URI Builder.
   */
  public static Uri.Builder appendPathsBuilder(Uri uri, String... paths) {
    Uri.Builder builder = uri.buildUpon();
    for (String path : paths) {
      // Paths are appended without escaping, so callers must pass already-encoded segments.
      builder.appendEncodedPath(path);
    }
    return builder;
  }
}

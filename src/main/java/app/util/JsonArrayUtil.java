package app.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonArrayUtil {

  /**
   * Each element is read with getString, so numbers and booleans come back as their text.
   */
  public static List<String> toList(JSONArray array) throws JSONException {
    List<String> list = new ArrayList<>(array.length());
    for (int i = 0; i < array.length(); i++) {
      list.add(array.getString(i));
    }
    return list;
  }
}

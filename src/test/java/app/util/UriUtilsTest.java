/*
 * Checks UriUtils. buildUriWithParams must add the map's pairs after the existing query, in
 * argument order, with values percent-encoded as UTF-8 and spaces as %20. mapOf must refuse an odd
 * number of arguments.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UriUtilsTest {

  @Test
  public void queryKeepsArgumentOrderAndEncodesValues() {
    assertEquals("https://shop.example/list?page=2&sort=price&q=%E6%8B%89%E9%BA%B5%20%E5%BA%97",
        UriUtils.buildUriWithParams("https://shop.example/list?page=2",
            UriUtils.mapOf("sort", "price", "q", "拉麵 店")).toString());
  }

  @Test(expected = IllegalArgumentException.class)
  public void oddKeyValueCountIsRefused() {
    UriUtils.mapOf("sort", "price", "q");
  }
}

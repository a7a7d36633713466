/*
 * Runs DBManger's search-key and followed-product storage on a Robolectric database built by
 * DataProvider. Before each test the provider is set up and the shared DBManger instance is
 * initialised with the application. The tests insert rows, read them through the returned cursors
 * and then delete them.
 */
package com.teltatro.alley.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import json.JsonParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBMangerTest {

  /**
   * DBManger.instance() hands back one shared manager, which is initialised again before each
   * test.
   */
  private final DBManger db = DBManger.instance();

  @Before
  public void openDatabase() {
    // the manifest's DataProvider creates the tables; AlleyApplication hands DBManger the context
    Robolectric.setupContentProvider(DataProvider.class);
    db.initialize(RuntimeEnvironment.getApplication());
  }

  @Test
  public void searchKeysComeBackNewestFirstFourAtMost() {
    // Five keys are inserted in this order, so 拉麵 is the newest.
    for (String key : new String[] {"咖啡", "早午餐", "火鍋", "甜點", "拉麵"}) {
      ContentValues values = new ContentValues();
      values.put(DBHelper.SearchColumns.KEY, key);
      db.insertSearchKey(values);
    }
    Cursor cursor = db.getSearchKey();
    // Only four keys come back: the oldest, 咖啡, is left out and the newest comes first.
    assertEquals(4, cursor.getCount());
    // The cursor is read without moving it, so getSearchKey returns it already on its first row.
    assertEquals("拉麵", cursor.getString(cursor.getColumnIndex("key")));
    cursor.close();

    db.cleanSearchKey();
    // After cleaning, getSearchKey returns null rather than an empty cursor.
    assertNull(db.getSearchKey());
  }

  @Test
  public void followedProductIsStoredAndReadBack() {
    String json = "{\"productId\":\"501\",\"productName\":\"雙人午茶\",\"storeName\":\"巷口咖啡\","
        + "\"quantity\":\"10\",\"soldQuantity\":\"3\",\"score\":\"4.5\",\"scoreLevelValues\":\"5=12 4=3\","
        + "\"distance\":\"0.5\",\"featureTag\":[\"限量\"],\"shortName\":\"午茶\"}";
    Product product = new JsonParser().fromJson(json, Product.class);

    assertTrue(db.insertFollow(product) > 0);
    assertTrue(db.isFollowExist("501"));
    Cursor cursor = db.getFollowListCursor();
    // The Product constructor reads the cursor's current row, the followed product just inserted.
    Product stored = new Product(cursor);
    cursor.close();
    assertEquals("雙人午茶", stored.getProductName());
    // The remaining quantity is worked out from the stored counts: 10 minus 3 sold is 7, returned
    // as the two-digit "07".
    assertEquals("07", stored.getRemainQuantity());
    assertEquals("限量", stored.getFeatureTag().get(0));
    assertEquals("午茶", stored.getShortName());

    assertTrue(db.deleteFollowByProductId("501"));
    assertFalse(db.isFollowExist("501"));
  }
}

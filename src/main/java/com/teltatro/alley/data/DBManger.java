/*
 * Single shared access point to the app database, layering table-specific reads and writes for
 * menus, products, scores, follows and search keys on top of BasicDataManager. It points at the
 * file DBHelper builds and forms every selection from DBHelper's table and column constants. Text
 * values go through sqlLiteral, or sqlEscapeString directly, before they are spliced into a WHERE
 * clause. The insert-or-update methods query by the external id first, then either insert or
 * update the first match by its _id. Methods that return a Cursor hand it to the caller, who must
 * close it.
 */
package com.teltatro.alley.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.teltatro.alley.data.sqlite.ProductListItemDAO;
import com.teltatro.android.data.BasicDataManager;

import util.CallerTag;
import util.Logger;

import java.util.ArrayList;

public class DBManger extends BasicDataManager {

    private final String TAG = DBManger.class.getSimpleName();
    /**
     * Created lazily by instance() and kept for the life of the process.
     */
    private static DBManger sInstance;

    public DBManger() {
        // Must match the name DataProvider gives DBHelper, or the two would open different files.
        super.setDatabaseFile(DBHelper.DATABASE_NAME);
    }

    /**
     * synchronized on the class, so two threads calling at once still get a single instance.
     */
    public synchronized static DBManger instance() {
        if (sInstance == null) {
            sInstance = new DBManger();
        }
        return sInstance;
    }

    /**
     * The overrides in this group only delegate to BasicDataManager and add no behavior.
     */
    @Override
    public void initialize(final Context context) {
        super.initialize(context);
    }

    @Override
    public int deleteDataByCondition(String tableName, String condition) {
        return super.deleteDataByCondition(tableName, condition);
    }

    @Override
    public boolean updateDataByCondition(String condition) {
        return super.updateDataByCondition(condition);
    }

    @Override
    public long replaceDataValues(String tableName, ContentValues values) {
        return super.replaceDataValues(tableName, values);
    }

    @Override
    public ContentValues[] queryDataById(String tableName, String type, String id, String[] projection) {
        return super.queryDataById(tableName, type, id, projection);
    }

    /*
        Menu
     */
    public long insertMenuItemOrUpdate(ContentValues menuItemValues) {
        // Starts at -1 and is replaced by the result of insertData or updateDataByID.
        long result = -1;

        // A null menuId becomes the SQL literal NULL, and menuId = NULL is never true, so such an
        // item matches nothing and is always inserted as a new row.
        ContentValues[] list = super.queryDataSet(
                DBHelper.TABLE_MENU,
                DBHelper.MenuColumns.MENU_ID + " = " + sqlLiteral(menuItemValues.getAsString(DBHelper.MenuColumns.MENU_ID)),
                null,
                new String[]{DBHelper.MenuColumns._ID, DBHelper.MenuColumns.MENU_ID, DBHelper.MenuColumns.TITLE},
                50);
        // With no match the item is inserted; otherwise only the first match is updated, even if
        // duplicates exist.
        if (list == null || list.length < 1)
            result = insertData(DBHelper.TABLE_MENU, menuItemValues);
        else {
            result = super.updateDataByID(
                    DBHelper.TABLE_MENU,
                    DBHelper.MenuColumns._ID,
                    list[0].getAsString(DBHelper.MenuColumns._ID),
                    menuItemValues);
        }

        return result;
    }

    public void cleanMenu() {
        super.cleanTable(DBHelper.TABLE_MENU);
    }

    /*
        Product
     */
    public long insertProductOrUpdate(ContentValues productItemValues) {
        long result = -1;

        // Same lookup rule as for menus: a null productId matches no row, so the item is inserted.
        ContentValues[] list = super.queryDataSet(
                DBHelper.TABLE_PRODUCT,
                DBHelper.ProductColumns.PRODUCT_ID + " = " + sqlLiteral(productItemValues.getAsString(DBHelper.ProductColumns.PRODUCT_ID)),
                null,
                new String[]{DBHelper.ProductColumns._ID, DBHelper.ProductColumns.PRODUCT_ID, DBHelper.ProductColumns.PRODUCT_NAME},
                50);
        if (list == null || list.length < 1)
            result = insertData(DBHelper.TABLE_PRODUCT, productItemValues);
        else {
            // Writes the matched _id into the caller's ContentValues before the update, because
            // updateProductByID reads the row id from the values themselves; the caller's object
            // keeps that _id afterwards.
            productItemValues.put(
                    DBHelper.ProductColumns._ID,
                    list[0].getAsString(DBHelper.ProductColumns._ID));
            result = updateProductByID(productItemValues);
        }

        return result;
    }

    /**
     * values must carry _ID. The same map is written as the new row content, so _id is rewritten
     * with its own value.
     */
    public long updateProductByID(ContentValues values) {
        return super.updateDataByID(
                DBHelper.TABLE_PRODUCT,
                DBHelper.ProductColumns._ID,
                values.getAsString(DBHelper.ProductColumns._ID),
                values);
    }

    public long bulkInsertProduct(ContentValues[] productDataSet) {
        return super.bulkInsertData(DBHelper.TABLE_PRODUCT, productDataSet);
    }

    public void cleanProductList() {
        super.cleanTable(DBHelper.TABLE_PRODUCT);
    }

    /**
     * Returns null only when the fetch returns a null cursor; otherwise Product is built from the
     * cursor, which is closed afterwards.
     */
    public Product getProductByProductId(String productId) {
        Product product = null;

        Cursor cursor = super.fetchReadOnlyDataCursor(DBHelper.TABLE_PRODUCT,
                DBHelper.ProductColumns.PRODUCT_ID + " = " + sqlLiteral(productId),
                DBHelper.ProductColumns._ID + " ASC");

        if (cursor != null) {
            product = new Product(cursor);
            cursor.close();
        }
        return product;
    }

    public Product getProductById(int id) {
        Product product = null;

        Cursor cursor = super.fetchReadOnlyDataCursor(DBHelper.TABLE_PRODUCT,
                DBHelper.ProductColumns._ID + " = " + id,
                null);

        if (cursor != null) {
            product = new Product(cursor);
            cursor.close();
        }
        return product;
    }

    /**
     * GROUP BY is appended to the selection, so it follows the WHERE conditions and yields one row
     * per storeId; SQLite picks which product row of each group supplies the other columns.
     * Ordering by _id DESC puts the most recently inserted stores first.
     */
    public Cursor getProductStoreListCursorInOrderOfInserted() {
        return super.fetchReadOnlyDataCursor(
                DBHelper.TABLE_PRODUCT,
                DBHelper.ProductColumns.STORE_ID + " <> 0 " +
                          " AND " +
                          DBHelper.ProductColumns.IS_EXPIRED + " <> 1" +
                      " GROUP BY " + DBHelper.ProductColumns.STORE_ID,
                DBHelper.ProductColumns._ID + " DESC, " + DBHelper.ProductColumns.DISTANCE + " ASC");
    }

    /**
     * Same rows as the previous method; only the sort keys are swapped, putting distance first.
     */
    public Cursor getProductStoreListCursorInOrderOfDistance() {
        return super.fetchReadOnlyDataCursor(
                DBHelper.TABLE_PRODUCT,
                DBHelper.ProductColumns.STORE_ID + " <> 0 " +
                          " AND " +
                          DBHelper.ProductColumns.IS_EXPIRED + " <> 1" +
                      " GROUP BY " + DBHelper.ProductColumns.STORE_ID,
                DBHelper.ProductColumns.DISTANCE + " ASC, " + DBHelper.ProductColumns._ID + " DESC");
    }

    /**
     * Reads only the columns in ProductListItemDAO.COLUMNS, with no filter and no ordering.
     */
    public Cursor getProductListCursor() {
        return super.fetchReadOnlyDataCursor(DBHelper.TABLE_PRODUCT, ProductListItemDAO.COLUMNS, null, null);
    }

    /**
     * Non-expired products of one store name, in insertion order.
     */
    public Cursor getAvailableProductListCursorByStoreName(String storeName){
        return super.fetchReadOnlyDataCursor(
                DBHelper.TABLE_PRODUCT,
                DBHelper.ProductColumns.STORE_NAME + " = " + quote(storeName) + " AND " + DBHelper.ProductColumns.IS_EXPIRED + " <> 1",
                DBHelper.ProductColumns._ID + " ASC");
    }

    public void cleanScore() {
        super.cleanTable(DBHelper.TABLE_SCORE);
    }

    public long insertScoredProduct(String productId) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.ScoreColumns.PRODUCT_ID, productId);
        return insertData(DBHelper.TABLE_SCORE, values);
    }

    /**
     * Returns -1 for a null or empty list, otherwise the count of inserts that returned a
     * non-negative row id; for example, three ids with one failed insert give 2. String.valueOf
     * turns a null element into the text "null", so that element is stored rather than rejected by
     * the NOT NULL constraint.
     */
    public int insertScoredProductList(ArrayList<String> scoredIdList) {
        int result = -1;

        if (scoredIdList == null || scoredIdList.size() <= 0)
            return result;

        result = 0;

        for (int i = 0; i < scoredIdList.size(); i++) {
            if (insertScoredProduct(String.valueOf(scoredIdList.get(i))) >= 0) {
                result++;
            }
        }
        return result;
    }

    public ContentValues[] getScoredProductByProductId(String productId) {
        return super.queryDataSet(
                DBHelper.TABLE_SCORE,
                DBHelper.ScoreColumns.PRODUCT_ID + " = " + sqlLiteral(productId),
                null,
                new String[]{
                        DBHelper.ScoreColumns._ID,
                        DBHelper.ScoreColumns.PRODUCT_ID
                },
                50);
    }

    /*
        Follow List
     */

    public void clearFollow() {
        super.cleanTable(DBHelper.TABLE_FOLLOW);
    }

    public long insertFollow(Product followItem) {
        Logger.debug(TAG, CallerTag.get());
        if(followItem == null)
            return -1;
        return insertData(DBHelper.TABLE_FOLLOW, followItem.getContentValues(mAppContext));
    }

    public Cursor getFollowListCursor() {
        return super.fetchReadOnlyDataCursor(DBHelper.TABLE_FOLLOW, null, DBHelper.ProductColumns._ID + " ASC");
    }

    /**
     * True when at least one follow row has this productId; a null id matches nothing and gives
     * false.
     */
    public boolean isFollowExist(String productId) {
        boolean result = false;
        Cursor cursor = null;

        cursor = super.fetchReadOnlyDataCursor(DBHelper.TABLE_FOLLOW,
                DBHelper.ProductColumns.PRODUCT_ID + " = " + sqlLiteral(productId), null);
        if (cursor != null && cursor.moveToFirst()) {
            result = true;
            cursor.close();
        }
        return result;
    }

    /**
     * The numeric id is written as a bare number; SQLite converts it to text to compare it with
     * the text-affinity column, so it matches ids stored as plain digits.
     */
    public boolean deleteFollow(long productId){
        boolean result = false;
        if(super.deleteDataByCondition(DBHelper.TABLE_FOLLOW,  DBHelper.ProductColumns.PRODUCT_ID + " = " + productId) > 0)
            result = true;
        return result;
    }

    /**
     * True only when at least one row was deleted; a null id becomes NULL and deletes nothing.
     */
    public boolean deleteFollowByProductId(String productId) {
        return deleteDataByCondition(DBHelper.TABLE_FOLLOW, DBHelper.ProductColumns.PRODUCT_ID + " = " + sqlLiteral(productId)) > 0;
    }

    /**
     * Returns the bare keyword NULL for null; otherwise sqlEscapeString wraps the value in single
     * quotes and doubles any quote inside it, so it's becomes 'it''s'.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    /*
        Search
     */
    public long insertSearchKey(ContentValues values) {
        return insertData(DBHelper.TABLE_SEARCH, values);
    }

    /**
     * String.valueOf maps a null key to the text "null", so only rows holding that exact text are
     * removed; returns true when at least one row was deleted.
     */
    public boolean deleteSearchKey(String key) {
        return super.deleteDataByCondition(DBHelper.TABLE_SEARCH,
                DBHelper.SearchColumns.KEY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(key))) > 0;
    }

    /**
     * Newest keys first, ordered by _id descending.
     */
    public Cursor getSearchKey() {
        return fetchReadOnlyDataCursor(DBHelper.TABLE_SEARCH, null, null, DBHelper.SearchColumns._ID + " DESC", "4");
    }

    public void cleanSearchKey() {
        super.cleanTable(DBHelper.TABLE_SEARCH);
    }

}

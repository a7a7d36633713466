/*
 * Defines the local SQLite schema: the database file name and version, the table names, and
 * column-name constants grouped per table, and builds the tables through the SQLiteOpenHelper
 * callbacks. All creation lives in onOpen, whose CREATE TABLE IF NOT EXISTS statements run on
 * every open and rebuild any table that is missing; onCreate only forwards to it. On an older
 * file, onUpgrade runs before onOpen, adding columns version by version and finally dropping the
 * two product tables so onOpen recreates them. DBManger builds its queries from the same
 * constants, so renaming one changes both the schema and the queries.
 */
package com.teltatro.alley.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import util.Logger;

public class DBHelper extends SQLiteOpenHelper {

    private final String TAG = DBHelper.class.getSimpleName();

    /**
     * Passes every argument straight to SQLiteOpenHelper; v must be at least 1, and a file stored
     * at a lower version than v makes the first open run onUpgrade.
     */
    public DBHelper(Context c, String db, SQLiteDatabase.CursorFactory cf, int v) {
        super(c, db, cf, v);
    }

    /**
     * DataProvider opens the helper with this name and DBManger hands it to setDatabaseFile, so
     * both reach the same file.
     */
    public static final String DATABASE_NAME = "alleyV2.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
     * the stored value as older; for example, a file at 22 runs the upgrade blocks for 23, 24 and
     * 25 in that order.
     */
    public static final int _DBVersion = 25;

    /**
     * storeList, menuList, scoreList and searchList keep their shape across upgrades, while
     * productList and followList share one column set.
     */
    public static final String TABLE_STORE = "storeList";
    public static final String TABLE_PRODUCT = "productList";
    public static final String TABLE_MENU = "menuList";
    public static final String TABLE_FOLLOW = "followList";
    public static final String TABLE_SCORE = "scoreList";
    public static final String TABLE_SEARCH = "searchList";

    /**
     * _ID comes from BaseColumns; of the inherited BasicInfoColumns names, the menu table uses
     * create_time, update_time and object but not is_expired.
     */
    public static final class MenuColumns implements BaseColumns, BasicInfoColumns {
        public static final String MENU_ID = "menuId";
        public static final String TITLE = "title";
        public static final String ACTION = "action";
        public static final String FILTER_ID = "filterId";
        public static final String ICON = "icon";
    }

    /**
     * Every column here, coordinates and distance included, is declared VARCHAR, so SQLite gives
     * all of them text affinity.
     */
    public static class StoreColumns implements BaseColumns {
        public static final String STORE_ID = "storeId";
        public static final String STORE_NAME = "storeName";
        public static final String ADDRESS = "address";
        public static final String WEBSITE = "webSite";
        public static final String PHONE = "phone";
        public static final String LONGITUDE = "longitude";
        public static final String LATITUDE = "latitude";
        public static final String DISTANCE = "distance";
        public static final String BLOG = "blogLists";
    }

    /**
     * Inherits the store names so product and follow rows carry the store's fields.
     */
    public static class ProductColumns extends StoreColumns implements
            BasicInfoColumns {
        /**
         * Every name declared in ProductColumns or inherited from StoreColumns is a column of both
         * productList and followList. A new name therefore needs a column in both CREATE
         * statements and an upgrade step for existing files.
         */
        public static final String PRODUCT_ID = "productId";

        public static final String PRODUCT_NAME = "productName";
        public static final String PRODUCT_TIME = "productTime";

        public static final String LIST_IMAGE = "listImage";
        public static final String ORIGIN_IMAGE = "originImage";
        public static final String PROMOTE_IMAGE = "promoteImage";
        public static final String MEDIUM_IMAGE = "mediumImage";

        public static final String ATTENTION = "attention";
        public static final String USER_RULE = "useRule";
        public static final String QUANTITY = "quantity";
        public static final String SOLD_QUANTITY = "soldQuantity";
        public static final String REMAIN_QUANTITY = "remainQuantity";
        public static final String USER_BUY_LIMIT = "perUserBuyLimit";

        public static final String PEOPLE_COUNT = "people_count";

        public static final String ORIGIN_PRICE = "originPrice";
        public static final String SALE_PRICE = "salePrice";
        public static final String DISCOUNT_PERCENT = "discountPercent";
        public static final String DISCOUNT_MESSAGE = "discountMessage";

        public static final String SCORE = "score";
        public static final String IMPRESSION = "impression";
        public static final String SCORE_LEVEL = "scoreLevel";
        public static final String SCORE_VALUES = "scoreValues";

        public static final String CONTENT = "content";
        public static final String STORY = "story";

        public static final String FB_ARTICLE = "fbArticle";
        public static final String FB_FANS_ID = "fbFansId";

        public static final String ESCROW = "escrow";

        public static final String CLICK = "click";

        public static final String FILTER = "filter";

        public static final String SELECTED = "selected";

        public static final String IS_PACKAGE = "isPackage";
        public static final String PACKAGE_QUANTITY = "packageQuantity";

        public static final String ENABLE_PHONE_BINDING = "enablePhoneBinding";
        public static final String ENABLE_USE_COUPON = "enableUseCoupon";
        public static final String ENABLE_USE_MONEY = "enableUseMoney";

        public static final String SHORT_NAME = "shortName";

        public static final String SUPPLIER = "supplier";
        public static final String COUPON = "coupon";

        public static final String CONTRACT_END_DATE = "contractEndDate";

        public static final String FEATURE_TAG = "featureTag";
        public static final String SIDE_DISH = "side_dish";

        public static final String DISPLAY_TYPE = "displayType";
        public static final String EVENT_GROUP_ID = "eventGroupId";

        public static final String GIFT_PRODUCT = "giftProduct";
        public static final String STORE_CROSS_ID = "storeCrossId";

        public static final String NEXT_BUY_TIME = "nextBuyTime";
        public static final String PRODUCT_ORDER_ID = "productOrderId";
        public static final String DISTANCE_STRING = "distance_string";

        public static final String IS_ESCROW = "isEscrow";
        public static final String PAYMENT_NOTE = "paymentNote";
        public static final String PAYMENT_METHOD = "paymentMethod";

        public static final String IS_OBJECT = "isObject";

        public static final String NOTICE = "notice";

        public static final String PROFIT_ID = "profitId";
        public static final String PROFIT_LEVEL = "profitLevel";

        public static final String WATERMARK = "watermark";
        public static final String POKEMON = "pokemon";

        public static final String USE_INVOICE = "useInvoice";

        public static final String REBATE_PERCENT = "rebatePercent";
        public static final String REBATE_POINT = "rebatePoint";
    }

    /**
     * Mixed into MenuColumns and ProductColumns; of these four names the product tables use only
     * is_expired.
     */
    public interface BasicInfoColumns {
        public static final String CREATE_TIME = "create_time";
        public static final String UPDATE_TIME = "update_time";
        public static final String OBJECT = "object";
        public static final String IS_EXPIRED = "is_expired";
    }

    /**
     * productId is the same string as ProductColumns.PRODUCT_ID, so scoreList rows can be matched
     * to product rows by it.
     */
    public static final class ScoreColumns implements BaseColumns {
        public static final String PRODUCT_ID = "productId";
    }

    /**
     * key is declared NOT NULL in searchList.
     */
    public static final class SearchColumns implements BaseColumns {
        public static final String KEY = "key";
    }

    /**
     * The columns of Product's ContentValues that both product tables have had since version 25.
     */
    private static final String PRODUCT_COLUMNS_25 = ProductColumns.MEDIUM_IMAGE + " VARCHAR, "
            + ProductColumns.ATTENTION + " VARCHAR, "
            + ProductColumns.SHORT_NAME + " VARCHAR, "
            + ProductColumns.SUPPLIER + " VARCHAR, "
            + ProductColumns.COUPON + " VARCHAR, "
            + ProductColumns.CONTRACT_END_DATE + " VARCHAR, "
            + ProductColumns.FEATURE_TAG + " VARCHAR, "
            + ProductColumns.DISPLAY_TYPE + " VARCHAR, "
            + ProductColumns.EVENT_GROUP_ID + " VARCHAR, "
            + ProductColumns.GIFT_PRODUCT + " VARCHAR, "
            + ProductColumns.STORE_CROSS_ID + " VARCHAR, "
            + ProductColumns.NEXT_BUY_TIME + " VARCHAR, "
            + ProductColumns.PRODUCT_ORDER_ID + " VARCHAR, "
            + ProductColumns.IS_ESCROW + " VARCHAR, "
            + ProductColumns.ESCROW + " VARCHAR, "
            + ProductColumns.PAYMENT_NOTE + " VARCHAR, "
            + ProductColumns.PAYMENT_METHOD + " VARCHAR, "
            + ProductColumns.IS_OBJECT + " VARCHAR, "
            + ProductColumns.IS_PACKAGE + " VARCHAR, "
            + ProductColumns.PACKAGE_QUANTITY + " VARCHAR, "
            + ProductColumns.ENABLE_PHONE_BINDING + " VARCHAR, "
            + ProductColumns.ENABLE_USE_COUPON + " VARCHAR, "
            + ProductColumns.ENABLE_USE_MONEY + " VARCHAR, ";

    /**
     * A fresh file takes the same path as every later open. SQLiteOpenHelper still calls onOpen
     * after creation, so these statements run twice on a new file; IF NOT EXISTS makes the second
     * run skip every table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        onOpen(db);
    }

    /**
     * Runs on every open, after onCreate or onUpgrade. Because an existing table is skipped whole,
     * a column added only here reaches new files and tables dropped in onUpgrade; tables that
     * already exist keep their old columns unless onUpgrade alters them. Each statement must keep
     * IF NOT EXISTS, or every open after the first would fail because the table already exists.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        Logger.info(TAG, "onOpen() Creating tables for " + DATABASE_NAME);

        // storeList carries no BasicInfoColumns name.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_STORE + "("
                + StoreColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + StoreColumns.STORE_ID + " VARCHAR, "
                + StoreColumns.STORE_NAME + " VARCHAR, "
                + StoreColumns.ADDRESS + " VARCHAR, "
                + StoreColumns.WEBSITE + " VARCHAR, "
                + StoreColumns.PHONE + " VARCHAR, "
                + StoreColumns.LONGITUDE + " VARCHAR, "
                + StoreColumns.LATITUDE + " VARCHAR, "
                + StoreColumns.DISTANCE + " VARCHAR, "
                + StoreColumns.BLOG + " VARCHAR)");

        // menuId has no UNIQUE constraint; DBManger.insertMenuItemOrUpdate keeps one row per
        // menuId by looking it up before inserting.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MENU + "("
                + MenuColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MenuColumns.MENU_ID + " VARCHAR, "
                + MenuColumns.TITLE + " VARCHAR, "
                + MenuColumns.ACTION + " VARCHAR, "
                + MenuColumns.FILTER_ID + " VARCHAR, "
                + MenuColumns.ICON + " VARCHAR, "
                + MenuColumns.CREATE_TIME + " VARCHAR, "
                + MenuColumns.UPDATE_TIME + " VARCHAR, "
                + MenuColumns.OBJECT + " VARCHAR)");

        // A row that omits them gets -1 for counts and prices and 0 for score, impression, click,
        // filter, selected and the other integer fields. productId is not unique, and
        // insertProductOrUpdate matches on it. PRODUCT_COLUMNS_25 ends in a comma and a space, so
        // it must be followed by another column, here side_dish.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PRODUCT + "("
                + ProductColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ProductColumns.PRODUCT_ID + " VARCHAR, "
                + ProductColumns.STORE_ID + " VARCHAR, "
                + ProductColumns.PRODUCT_NAME + " VARCHAR, "
                + ProductColumns.PRODUCT_TIME + " VARCHAR, "
                + ProductColumns.LIST_IMAGE + " VARCHAR, "
                + ProductColumns.ORIGIN_IMAGE + " VARCHAR, "
                + ProductColumns.PROMOTE_IMAGE + " VARCHAR, "
                + ProductColumns.USER_RULE + " VARCHAR, "
                + ProductColumns.QUANTITY + " INTEGER DEFAULT -1, "
                + ProductColumns.SOLD_QUANTITY + " INTEGER DEFAULT -1, "
                + ProductColumns.REMAIN_QUANTITY + " VARCHAR, "
                + ProductColumns.USER_BUY_LIMIT + " INTEGER DEFAULT -1, "
                + ProductColumns.ORIGIN_PRICE + " INTEGER DEFAULT -1, "
                + ProductColumns.SALE_PRICE + " INTEGER DEFAULT -1, "
                + ProductColumns.DISCOUNT_PERCENT + " VARCHAR, "
                + ProductColumns.SCORE + " INTEGER DEFAULT 0, "
                + ProductColumns.IMPRESSION + " INTEGER DEFAULT 0, "
                + ProductColumns.STORE_NAME + " VARCHAR, "
                + ProductColumns.ADDRESS + " VARCHAR, "
                + ProductColumns.WEBSITE + " VARCHAR, "
                + ProductColumns.FB_FANS_ID + " VARCHAR, "
                + ProductColumns.FB_ARTICLE + " VARCHAR, "
                + ProductColumns.PHONE + " VARCHAR, "
                + ProductColumns.CONTENT + " VARCHAR, "
                + ProductColumns.STORY + " VARCHAR, "
                + ProductColumns.LATITUDE + " VARCHAR, "
                + ProductColumns.LONGITUDE + " VARCHAR, "
                + ProductColumns.CLICK + " INTEGER DEFAULT 0, "
                + ProductColumns.DISTANCE + " VARCHAR, "
                + ProductColumns.SCORE_LEVEL + " VARCHAR, "
                + ProductColumns.SCORE_VALUES + " VARCHAR, "
                + ProductColumns.BLOG + " VARCHAR, "
                + ProductColumns.FILTER + " INTEGER DEFAULT 0, "
                + ProductColumns.SELECTED + " INTEGER DEFAULT 0, "
                + ProductColumns.DISTANCE_STRING + " VARCHAR, "
                + ProductColumns.PEOPLE_COUNT + " INTEGER DEFAULT 0, "
                + ProductColumns.IS_EXPIRED + " BOOLEAN DEFAULT FALSE,"
                + ProductColumns.NOTICE + " VARCHAR, "
                + ProductColumns.PROFIT_ID + " VARCHAR, "
                + ProductColumns.WATERMARK + " VARCHAR, "
                + ProductColumns.POKEMON + " INTEGER DEFAULT 0, "
                + ProductColumns.PROFIT_LEVEL + " VARCHAR, "
                + ProductColumns.USE_INVOICE + " INTEGER DEFAULT 0, "
                + ProductColumns.REBATE_PERCENT + " INTEGER DEFAULT 0, "
                + ProductColumns.REBATE_POINT + " INTEGER DEFAULT 0, "
                + ProductColumns.DISCOUNT_MESSAGE + " VARCHAR, "
                + PRODUCT_COLUMNS_25
                + ProductColumns.SIDE_DISH + " VARCHAR)");

        // Same names and types as productList. Only the position of discountMessage differs: here
        // it comes after the rebate columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FOLLOW + "("
                + ProductColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ProductColumns.PRODUCT_ID + " VARCHAR, "
                + ProductColumns.STORE_ID + " VARCHAR, "
                + ProductColumns.PRODUCT_NAME + " VARCHAR, "
                + ProductColumns.PRODUCT_TIME + " VARCHAR, "
                + ProductColumns.LIST_IMAGE + " VARCHAR, "
                + ProductColumns.ORIGIN_IMAGE + " VARCHAR, "
                + ProductColumns.PROMOTE_IMAGE + " VARCHAR, "
                + ProductColumns.USER_RULE + " VARCHAR, "
                + ProductColumns.QUANTITY + " INTEGER DEFAULT -1, "
                + ProductColumns.SOLD_QUANTITY + " INTEGER DEFAULT -1, "
                + ProductColumns.REMAIN_QUANTITY + " VARCHAR, "
                + ProductColumns.USER_BUY_LIMIT + " INTEGER DEFAULT -1, "
                + ProductColumns.ORIGIN_PRICE + " INTEGER DEFAULT -1, "
                + ProductColumns.SALE_PRICE + " INTEGER DEFAULT -1, "
                + ProductColumns.DISCOUNT_PERCENT + " VARCHAR, "
                + ProductColumns.SCORE + " INTEGER DEFAULT 0, "
                + ProductColumns.IMPRESSION + " INTEGER DEFAULT 0, "
                + ProductColumns.STORE_NAME + " VARCHAR, "
                + ProductColumns.ADDRESS + " VARCHAR, "
                + ProductColumns.WEBSITE + " VARCHAR, "
                + ProductColumns.FB_FANS_ID + " VARCHAR, "
                + ProductColumns.FB_ARTICLE + " VARCHAR, "
                + ProductColumns.PHONE + " VARCHAR, "
                + ProductColumns.CONTENT + " VARCHAR, "
                + ProductColumns.STORY + " VARCHAR, "
                + ProductColumns.LATITUDE + " VARCHAR, "
                + ProductColumns.LONGITUDE + " VARCHAR, "
                + ProductColumns.CLICK + " INTEGER DEFAULT 0, "
                + ProductColumns.DISTANCE + " VARCHAR, "
                + ProductColumns.SCORE_LEVEL + " VARCHAR, "
                + ProductColumns.SCORE_VALUES + " VARCHAR, "
                + ProductColumns.BLOG + " VARCHAR, "
                + ProductColumns.FILTER + " INTEGER DEFAULT 0, "
                + ProductColumns.SELECTED + " INTEGER DEFAULT 0, "
                + ProductColumns.DISTANCE_STRING + " VARCHAR, "
                + ProductColumns.PEOPLE_COUNT + " INTEGER DEFAULT 0, "
                + ProductColumns.IS_EXPIRED + " BOOLEAN DEFAULT FALSE,"
                + ProductColumns.NOTICE + " VARCHAR, "
                + ProductColumns.PROFIT_ID + " VARCHAR, "
                + ProductColumns.WATERMARK + " VARCHAR, "
                + ProductColumns.POKEMON + " INTEGER DEFAULT 0, "
                + ProductColumns.PROFIT_LEVEL + " VARCHAR, "
                + ProductColumns.USE_INVOICE + " INTEGER DEFAULT 0, "
                + ProductColumns.DISCOUNT_MESSAGE + " VARCHAR, "
                + ProductColumns.REBATE_PERCENT + " INTEGER DEFAULT 0, "
                + ProductColumns.REBATE_POINT + " INTEGER DEFAULT 0, "
                + PRODUCT_COLUMNS_25
                + ProductColumns.SIDE_DISH + " VARCHAR)");

        // Because productId is NOT NULL, an insert without it fails instead of storing a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SCORE + "("
                + ScoreColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ScoreColumns.PRODUCT_ID + " VARCHAR NOT NULL);");

        // Same statement as the older-than-15 block in onUpgrade, so new files and upgraded files
        // end up with the same searchList.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH + "("
                + SearchColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SearchColumns.KEY + " VARCHAR NOT NULL);");
    }

    /**
     * The blocks are separate ifs, not else-ifs, so every block whose bound exceeds older runs, in
     * ascending order. A file at 13 runs all twelve; a file at 21 runs 22, 23 and 24, which add
     * columns, and then 25, which drops both product tables. SQLiteOpenHelper wraps this call in a
     * transaction, so an exception from any statement rolls it all back and the stored version
     * stays at older.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int older, int newer) {
        Logger.debug(TAG, "onUpgrade() older:" + older + " -> newer:" + newer);

        // ALTER TABLE ADD COLUMN fails on a name the table already has, so each block may add only
        // columns that tables at that version lack.
        if (older < 14) {
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.REMAIN_QUANTITY + " VARCHAR;");
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.DISTANCE_STRING + " VARCHAR;");
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.PEOPLE_COUNT + " INTEGER DEFAULT 0;");

            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.REMAIN_QUANTITY + " VARCHAR;");
            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.DISTANCE_STRING + " VARCHAR;");
            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.PEOPLE_COUNT + " INTEGER DEFAULT 0;");
        }

        // IF NOT EXISTS keeps this harmless when the table is already there.
        if (older < 15) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH + "("
                    + SearchColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SearchColumns.KEY + " VARCHAR NOT NULL);");
        }

        if (older < 16) {
            // orderList is not among the tables onOpen creates; this removes it from files that
            // still hold it.
            db.execSQL("DROP TABLE IF EXISTS orderList;");
        }

        // productList and followList gain notice at different versions, so a file at 17 already
        // has it in productList and gets only the followList column in the next block.
        if (older < 17) {
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.NOTICE + " VARCHAR;");
        }

        if (older < 18) {
            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.NOTICE + " VARCHAR;");
        }

        if (older < 19) {
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.PROFIT_ID + " VARCHAR;");
            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.PROFIT_ID + " VARCHAR;");
        }

        if (older < 20) {
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.WATERMARK + " VARCHAR;");
            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.WATERMARK + " VARCHAR;");
        }

        // Existing rows read 0 in the new column because of the default.
        if (older < 21) {
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.POKEMON + " INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.POKEMON + " INTEGER DEFAULT 0;");
        }

        if (older < 22) {
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.PROFIT_LEVEL + " VARCHAR;");
            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.PROFIT_LEVEL + " VARCHAR;");
        }

        // Each table gains three columns here; side_dish is the column that closes both CREATE
        // statements in onOpen.
        if (older < 23) {
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.USE_INVOICE + " INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.DISCOUNT_MESSAGE + " VARCHAR;");
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.SIDE_DISH + " VARCHAR;");


            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.USE_INVOICE + " INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.DISCOUNT_MESSAGE + " VARCHAR;");
            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.SIDE_DISH + " VARCHAR;");
        }

        if (older < 24) {
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.REBATE_PERCENT + " INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN "
                    + ProductColumns.REBATE_POINT + " INTEGER DEFAULT 0;");

            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.REBATE_PERCENT + " INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE " + TABLE_FOLLOW + " ADD COLUMN "
                    + ProductColumns.REBATE_POINT + " INTEGER DEFAULT 0;");
        }

        // This is version 25, the current _DBVersion; the next schema change goes in a new block
        // after this one. Both product tables only hold copies of server products, so they are
        // dropped, and onOpen, which runs next, creates them with every column.
        if (older < 25) {
            // IF EXISTS keeps this from failing when either table is absent.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLLOW);
        }
    }
}

/*
 * Holds String constants, almost all key names whose text is the constant name in lower case,
 * grouped into blocks by first letter. Fields declared in an interface are implicitly public,
 * static and final, so other classes refer to them as BundleKey.NAME or by implementing the
 * interface. Every value here is distinct, so no two keys address the same entry in one key-value
 * container.
 */
package com.teltatro.alley.data;

public interface BundleKey {
    String ALLEYPAY_CARD_ID = "alleypay_card_id";
    String ALLEYPAY_CARD_NUMBER = "alleypay_card_number";
    String ALLEYPAY_DISCOUNT = "alleypay_discount";
    String ALLEYPAY_DISCOUNT_STATE = "alleypay_discount_state";
    String ALLEYPAY_VERIFY_CODE = "alleypay_verify_code";
    String ALL_ITEM = "all_item";
    String BANNER_LIST = "banner_list";
    String CONTACT_FROM_ORDER_DETAIL = "contact_from_order_detail";
    String CONTACT_ORDER = "contact_order";
    String CONTACT_REPORT_CATEGORY = "contact_report_category";
    String CONTACT_SELECT_ORDER = "contact_select_order";
    String COUPON_CODE = "coupon_code";
    String CREDIT_CARD_INDEX = "credit_card_index";
    String CREDIT_CARD_LIST = "credit_card_list";
    String CURRENT_CITY = "current_city";
    String CURRENT_COUPON = "current_coupon";
    String CURRENT_CREDIT_CARD = "current_credit_card";
    String CURRENT_INVOICE = "current_invoice";
    String CURRENT_LOCATION = "current_location";
    String CURRENT_MONEY_RECORD = "current_money_record";
    String CURRENT_ORDER = "current_order";
    String CURRENT_PREPAY = "current_prepay";
    String CURRENT_PREPAY_RECORD = "current_prepay_record";
    String CURRENT_PRODUCT = "current_product";

    /**
     * Blank lines split the constants into alphabetical blocks; putting a new key in its letter's
     * block keeps the list easy to search.
     */
    String DISCOUNT_PRICE = "discount_price";
    /**
     * Unlike the keys around it, this value is a web address prefix rather than a key name, and it
     * ends with a slash so text can be appended directly to form a page address.
     */
    String FACEBOOK_DOMAIN = "https://www.facebook.com/";
    /**
     * Its value is a permission name used as-is, not the lower-case form of the constant name.
     */
    String FACEBOOK_READ_PERMISSION_PUBLIC_PROFILE = "public_profile";
    String FAVORITE_TYPE = "favorite_type";
    String FB_LOGGER_PRODUCT_TOTAL_SALE_PRICE = "fb_logger_product_total_sale_price";
    String FIREBASE_IMPRESSION_LIST = "firebase_impression_list";

    String HOT_KEY_LIST = "hot_key_list";
    String IMAGE_BITMAP = "image_bitmap";
    String IMPRESSION_LIST = "impression_list";
    String INVOICE_TYPE = "invoice_type";
    String IS_ENABLE_DELETE = "is_enable_delete";
    String IS_FAVORITE = "is_favorite";
    String IS_FROM_HOME_REDEEM = "is_from_home_redeem";
    String IS_NEW_MEMBER = "is_new_member";
    String IS_OPEN_PRODUCT = "is_open_product";
    String IS_PREPAY = "is_prepay";
    String IS_PRODUCT_SOLD_OUT = "is_product_sold_out";
    String IS_QUICK_REDEEM = "is_quick_redeem";
    String IS_REDEEM = "is_redeem";
    String IS_STORE_MEMBER = "is_store_member";

    String MEMBER_INFO = "member_info";
    String MENU_LIST = "menu_list";

    String NAVIGATION_TARGET = "navigation_target";
    String NEW_USER = "new_user";

    String ORDER_AVAILABLE_QUANTITY = "order_available_quantity";
    String ORDER_CODE = "order_code";
    String ORDER_ID = "order_id";
    String ORDER_LOTTERY_MONEY = "order_lottery_money";
    String ORDER_LOTTERY_STATUS = "order_lottery_status";
    String ORDER_REDEEM_DATE = "order_redeem_date";
    String ORDER_REDEEM_STORE = "order_redeem_store";
    String ORDER_REDEEM_TIME = "order_redeem_time";
    /**
     * Breaks the lower-case pattern with a mixed-case value, and string keys compare
     * case-sensitively, so the text must match exactly.
     */
    String ORDER_SN = "orderSN";
    String ORDER_STATUS = "order_status";
    String ORIGIN_PRICE = "origin_price";

    String PAY_PASSWORD_PROCEDURE = "pay_password_procedure";
    String PAY_TYPE = "pay_type";
    String POINT = "point";
    /**
     * Short generic values such as this one, POINT and TITLE carry no prefix, so they share a
     * namespace with any other code that uses the same plain word as a key.
     */
    String POSITION = "position";
    String PREPAY_ID = "prepay_id";
    String PREPAY_MONEY = "prepay_money";
    String PRODUCT_ID = "product_id";

    String QUESTION_ID = "question_id";

    String RECEIVE_ADDRESS = "receive_address";
    String RECEIVE_COMPANY_NAME = "receive_company_name";
    String RECEIVE_EMAIL = "receive_email";
    String RECEIVE_NAME = "receive_name";
    String RECEIVE_PHONE = "receive_phone";
    String RECEIVE_TAX_ID = "receive_tax_id";
    String RECOMMEND_LIST = "recommend_list";
    String REDEEM_NUMBER = "redeem_number";
    String REDEEM_TYPE = "redeem_type";

    String SELECTED_CITY = "selected_city";
    String STORE_CROSS_ID = "store_cross_id";
    String STORE_ID = "store_id";
    String STORE_PHONE = "store_phone";
    String STORE_PREPAY = "store_prepay";

    String TITLE = "title";

    String USER_INPUT_EMAIL = "user_input_email";
    String USER_INPUT_PAY_PASSWORD = "user_input_pay_password";
    String USE_TIMES = "use_times";
}

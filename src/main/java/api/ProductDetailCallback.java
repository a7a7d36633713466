/*
 * Stores a fetched product detail in the local database and announces it. onSuccess parses the
 * reply with JsonProductParser. When the status is 200 and the item list is non-empty, it takes
 * the first product, converts it to ContentValues, stores is_expired from isFresh, writes the row
 * with insertProductOrUpdate and broadcasts "action.data.updated" with the product id. Any other
 * reply is only logged.
 */
package api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import app.callback.ResponseHandler;
import com.teltatro.alley.data.DBManger;
import com.teltatro.alley.data.Product;
import com.teltatro.alley.data.ProductResponse;
import reader.JsonStringReader;
import util.JsonProductParser;
import util.Logger;

import java.util.ArrayList;

public class ProductDetailCallback extends ResponseHandler {

    private final String tag = ProductDetailCallback.class.getSimpleName();

    protected Context context;
    /**
     * isFresh is private and never reassigned in this class, so is_expired is always stored as
     * false.
     */
    private boolean isFresh = true;

    public ProductDetailCallback(int id, Context context) {
        super(id);
        this.context = context;
    }

    @Override
    public void onSuccess(String responseData) {
        Logger.debug(tag, getErrorCode() + " onSuccess() " + responseData);

        JsonProductParser parser = JsonProductParser.create(new JsonStringReader(responseData), responseData);
        ProductResponse resp = parser.parse();
        ArrayList<Product> list = resp.getItems();
        if (resp.getStatus().equals("200") && list != null && list.size() > 0) {
            Product product = list.get(0);
            ContentValues values = product.getContentValues(context);
            values.put("is_expired", !isFresh);
            // The insert-or-update result is only logged; the broadcast below is sent whatever it
            // returns.
            long result = DBManger.instance().insertProductOrUpdate(values);
            Logger.verbose(tag, product.getProductId()+"  insert(update) DB result " + result);

            Logger.verbose(tag, "product values:" + values.toString());

            if (context != null) {
                // RequestID carries the class name, ItemUUID the product id, and both Message and
                // RequestContentType carry getErrorCode().
                Intent intent = new Intent("action.data.updated");
                intent.putExtra("RequestID", tag);
                intent.putExtra("Message", getErrorCode());
                intent.putExtra("RequestContentType", getErrorCode());
                intent.putExtra("ItemUUID", product.getProductId());
                context.sendBroadcast(intent);
            } else {
                Logger.warn(tag, "Context is NULL, not to broadcast");
            }
        } else {
            Logger.debug(tag, "retrieved product detail is null");
        }
    }
}

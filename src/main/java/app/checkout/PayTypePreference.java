/*
 * Reads and writes a payment type integer under "pref_pay_type_id" through AppUtils, logging each
 * value with its caller.
 */
package app.checkout;

import android.content.Context;

import util.AppUtils;
import util.CallerTag;
import util.Logger;

public class PayTypePreference {
    private final String TAG = PayTypePreference.class.getSimpleName();
    private Context context = null;

    public PayTypePreference(Context context) {
        this.context = context;
    }

    public int getPayType() {
        int type = 0;

        // Without a context, getPayType returns 0 without logging, and setPayType only logs.
        if (this.context != null) {
            type = AppUtils.getInt("pref_pay_type_id", 0, this.context);
            Logger.debug(TAG, CallerTag.get() + " type : " + type);
        }

        return type;
    }

    public void setPayType(int type) {
        Logger.debug(TAG, CallerTag.get() + " type : " + type);
        if (this.context != null)
            AppUtils.putInt("pref_pay_type_id", type, this.context);
    }
}

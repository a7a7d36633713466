/*
 * Sends the current epoch seconds, then the price, then the id as three OneSignal tags.
 */
package app.checkout;

import java.util.Date;

public class PurchaseRecorder {
	
	public static void recordPurchase(String price, String id) {
		new LastPurchaseTimePreference().setValue(String.valueOf(new Date().getTime()/1000));
		new LastPurchasePricePreference().setValue(price);
		new LastPurchaseIdPreference().setValue(id);
	}
	
}

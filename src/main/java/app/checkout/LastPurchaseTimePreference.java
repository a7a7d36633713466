/*
 * Supplies the tag key under which PurchaseRecorder sends the purchase time, in epoch seconds.
 */
package app.checkout;

public class LastPurchaseTimePreference extends StringPreference {

	@Override
	protected String getKey() {
		return "last_purchase_time";
	}
	
}

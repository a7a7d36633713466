/*
 * Supplies the tag key that PurchaseRecorder uses to send the last purchase id.
 */
package app.checkout;

public class LastPurchaseIdPreference extends StringPreference {

	@Override
	protected String getKey() {
		return "last_purchase_id";
	}
	
}

/*
 * Supplies the tag key that PurchaseRecorder uses to send the last purchase price.
 */
package app.checkout;

public class LastPurchasePricePreference extends StringPreference {

	@Override
	protected String getKey() {
		return "last_purchase_price";
	}
	
}

/*
 * Supplies "city" as the OneSignal tag key that StringPreference sets and deletes.
 */
package app.checkout;

public class CityPreference extends StringPreference {

	@Override
	protected String getKey() {
		return "city";
	}
	
}

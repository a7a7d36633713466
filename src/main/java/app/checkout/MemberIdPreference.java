/*
 * Supplies "member_id" as the OneSignal tag key for StringPreference's set and clear calls.
 */
package app.checkout;

public class MemberIdPreference extends StringPreference {

	@Override
	protected String getKey() {
		return "member_id";
	}
	
}

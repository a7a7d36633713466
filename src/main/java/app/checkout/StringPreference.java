/*
 * Subclasses name a key; setValue sends it as a OneSignal tag, and clear deletes that tag.
 */
package app.checkout;

import com.onesignal.OneSignal;

public abstract class StringPreference {

	protected abstract String getKey();

	public final void setValue(String value) {
		OneSignal.sendTag(getKey(), value);
	}
	
	public final void clear() {
		OneSignal.deleteTag(getKey());
	}
	
}

package app.checkout;

import com.onesignal.g3_2;

public abstract class StringPreference {

	protected abstract String getKey();

	public final void setValue(String value) {
		g3_2.G1(getKey(), value);
	}
	
	public final void clear() {
		g3_2.G(getKey());
	}
	
}

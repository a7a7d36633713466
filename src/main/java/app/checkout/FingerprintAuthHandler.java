/*
 * Drives one fingerprint scan and its on-screen feedback. startListening starts authentication
 * with a fresh CancellationSignal, and the system reports back through the overridden callbacks.
 * Errors, failures and help messages show the failed icon and an accent-colored hint, which reset
 * to the default after 1.6 seconds. Success shows the success text and calls onAuthSuccess after
 * 1.3 seconds. The cancelled flag lets an error that follows stopListening pass silently.
 */
package app.checkout;

import android.annotation.SuppressLint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltatro.alley.R;

@SuppressLint("NewApi")
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

	private final FingerprintManager fingerprintManager;

	private CancellationSignal cancelSignal;
	private boolean cancelled;

	private final FingerprintCallback callback;

	private final ImageView iconView;
	private final TextView hintView;

	public FingerprintAuthHandler(FingerprintManager fingerprintManager,
	                              ImageView fingerprintIcon, TextView fingerprintHint, FingerprintCallback callback) {
		this.fingerprintManager = fingerprintManager;
		this.iconView = fingerprintIcon;
		this.hintView = fingerprintHint;

		this.callback = callback;
	}

	public boolean isAvailable() {
		return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
	}

	/**
	 * Does nothing when there is no sensor or no enrolled fingerprint, so callers check
	 * isAvailable to know whether a scan started.
	 */
	public void startListening(FingerprintManager.CryptoObject cryptoObject) {
		if (!isAvailable()) {
			return;
		}

		cancelSignal = new CancellationSignal();
		cancelled = false;
		fingerprintManager.authenticate(cryptoObject, cancelSignal, 0 /* flags */, this, null);
		iconView.setImageResource(R.drawable.icon_android_finger);
	}

	/**
	 * A second call does nothing because the signal is cleared after cancelling.
	 */
	public void stopListening() {
		if (cancelSignal != null) {
			cancelled = true;
			cancelSignal.cancel();
			cancelSignal = null;
		}
	}

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {
		// Cancelling through stopListening also reports an error here; the flag suppresses both
		// the message and the dismiss callback in that case.
		if (!cancelled) {
			this.showError(errString);
			iconView.postDelayed(new Runnable() {
				@Override
				public void run() {
					callback.onAuthDismiss();
				}
			}, 1600);
		}
	}

	@Override
	public void onAuthenticationFailed() {
		this.showError(iconView.getResources().getString(R.string.fingerprint_not_recognized));
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		this.showError(helpString);
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		// Removing the pending reset stops an earlier error's timer from overwriting the success
		// text.
		hintView.removeCallbacks(resetHintRunnable);
		iconView.setImageResource(R.drawable.icon_android_touchsuccess);
		hintView.setTextColor(hintView.getResources().getColor(R.color.alley_green, null));
		hintView.setText(hintView.getResources().getString(
				R.string.fingerprint_success));
		iconView.postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.onAuthSuccess();
			}
		}, 1300);
	}

	private void showError(CharSequence error) {
		iconView.setImageResource(R.drawable.icon_android_touchfailed);
		hintView.setText(error);
		hintView.setTextColor(hintView.getResources().
				getColor(R.color.accent, null));
		// Restarting the timer means the hint resets 1.6 seconds after the latest error, not the
		// first.
		hintView.removeCallbacks(resetHintRunnable);
		hintView.postDelayed(resetHintRunnable, 1600);
	}

	private Runnable resetHintRunnable = new Runnable() {
		@Override
		public void run() {
			hintView.setTextColor(hintView.getResources().
					getColor(R.color.hint_color, null));
			hintView.setText(hintView.getResources().
					getString(R.string.fingerprint_hint));
			iconView.setImageResource(R.drawable.icon_android_finger);
		}
	};

	/**
	 * onAuthDismiss runs 1.6 seconds after an error that was not cancelled, and onAuthSuccess runs
	 * 1.3 seconds after a match.
	 */
	public interface FingerprintCallback {
		void onAuthDismiss();
		void onAuthSuccess();
	}
}
